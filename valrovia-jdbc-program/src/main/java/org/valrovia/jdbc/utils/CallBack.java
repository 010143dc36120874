/*
 * This is a separate type from the unitTest CallBack with the same two methods, so one cannot be
 * passed where the other is expected.
 */
package org.valrovia.jdbc.utils;

public interface CallBack<T> {
    void onSuccess(T response);
    void onError(String error);
}
