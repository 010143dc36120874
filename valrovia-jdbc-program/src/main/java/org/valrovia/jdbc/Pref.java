/*
 * Keeps one lazily created instance that wraps the per-user Preferences node named by
 * Cons.CREDENTIALS. Values stored through it persist between runs.
 */
package org.valrovia.jdbc;

import java.util.prefs.Preferences;

public class Pref {

    private Preferences preferences;
    private static Pref instance;
    private Pref(){
        preferences = Preferences.userRoot().node(Cons.CREDENTIALS);
    }

    public static Pref get(){
        if (instance == null){
            instance = new Pref();
        }
        return instance;
    }

    public Preferences getPreferences(){
        if (preferences == null){
            preferences = Preferences.userRoot().node(Cons.CREDENTIALS);
        }
        return preferences;
    }

    public void putString(String key, String value){
        // Preferences.put throws NullPointerException if the key or the value is null.
        getPreferences().put(key, value);
    }

    public String getString(String key){
        // A missing key yields an empty string rather than null.
        return getPreferences().get(key, "");
    }

    public void remove(String key){
        getPreferences().remove(key);
    }



}
