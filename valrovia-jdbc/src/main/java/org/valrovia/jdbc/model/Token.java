/*
 * Holds one process-wide record of a token URL, access token and generation time. The private
 * constructor blocks other instances, so every caller reaches the same record through get().
 */
package org.valrovia.jdbc.model;

import java.util.Date;

public class Token {
    private String tokenURL;
    private String accessToken;
    private Date generationTime;

    /**
     * Built eagerly when the class loads, so get() never returns null.
     */
    private static Token ourInstance = new Token();

    public static Token get() {
        return ourInstance;
    }

    private Token() {
    }

    public String getTokenURL() {
        return tokenURL;
    }

    public void setTokenURL(String tokenURL) {
        this.tokenURL = tokenURL;
    }

    public Date getGenerationTime() {
        return generationTime;
    }

    public void setGenerationTime(Date generationTime) {
        this.generationTime = generationTime;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
