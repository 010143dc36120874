/*
 * Holds the strings the driver shares: the service endpoints, the form field names and fixed
 * values sent when requesting a token or running a query, HTTP header names, and keys for
 * connection properties and stored preferences. AccessTokenHelper and the ExecuteCQL helpers build
 * their requests from these names, so changing a value changes what the server receives.
 */
package org.valrovia.jdbc;

public interface Cons {
    String USERNAME = "Admin";
    String PASSWORD = "YOUR_PASSWORD";

    String BASE_URL = "https://api.example/tenant/";

//    login
    String URL_GET_TOKEN = "https://api.example/tenant/ValroviaSSO/identity/connect/token";

//    Call Valrovia
    String URL_EXECUTE_CQL = "https://api.example/tenant/Valrovia/API/ExecuteCQL";

    /**
     * The space in this path is already percent-encoded as %20.
     */
    String URL_CALL_VALROVIA = "https://api.example/tenant/API/BIM/BIM%20Recursive";




    /**
     * This is the same endpoint as URL_GET_TOKEN but without the scheme, so it can follow the
     * "jdbc:valrovia:" prefix in a JDBC URL.
     */
    String PROP_GET_TOKEN_URL = "//api.example/tenant/ValroviaSSO/identity/connect/token";
    String HDR_CONTENT_TYPE_VALUE = "application/x-www-form-urlencoded";
    String HDR_CONTENT_TYPE = "Content-Type";
    String HDR_AUTHORIZATION = "Authorization";

    String PROP_CLIENT_ID = "client_id";
    String PROP_CLIENT_SECRET = "client_secret";
    String PROP_USERNAME = "username";
    String PROP_PSWD = "password";
    String PROP_GRANT_TYPE = "grant_type";
    /**
     * This is the value sent in the grant_type field; it is the same string as PROP_PSWD, but that
     * one is a field name.
     */
    String PROP_GRANT_TYPE_VALUE = "password";
    String PROP_SCOPE = "scope";
    String PROP_SCOPE_VALUE = "js_api";

    String PROP_TYPE = "Type";
    String PROP_QUERY = "Query";

    String PROP_USER = "user";
    String PROP_SSL = "ssl";
    String PROP_CASE_SENSITIVE = "caseSensitive";
    String TRUE = "true";
    String FALSE = "false";
    /**
     * Pref opens a Preferences node with this name under the user root.
     */
    String CREDENTIALS = "credentials";
    /**
     * This is the preference key the unitTest ExecuteCQL_Helper reads the token from, so a
     * different spelling would miss tokens stored under this one.
     */
    String EXTRA_ACCESS_TOKEN = "valroviaAccssToken";
    String PROP_RESULT_FORMAT = "ResultFormat";

}
