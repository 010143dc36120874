/*
 * Constants shared by the driver: a default login, service endpoints built from one base URL,
 * header names and values for form-encoded requests, and the keys of request and connection
 * properties.
 */
package org.valrovia.jdbc.utils;

public interface Cons {
    String USERNAME = "Admin";
    String PASSWORD = "<password>";
    String BASE_URL = "http://server.example/app/";
    /**
     * Each endpoint is BASE_URL followed by a path, so changing BASE_URL moves all three.
     */
    String URL_GET_TOKEN = BASE_URL + "ValroviaSSO/identity/connect/token";
    String URL_EXECUTE_CQL = BASE_URL + "Valrovia/API/ExecuteCQL";
    /**
     * %20 is a URL-encoded space inside the path segment.
     */
    String URL_CALL_VALROVIA = BASE_URL + "API/BIM/BIM%20Recursive";

    /**
     * Has no scheme, unlike URL_GET_TOKEN, which is built from BASE_URL.
     */
    String PROP_GET_TOKEN_URL = "//server.example/app/ValroviaSSO/identity/connect/token";

    String HDR_CONTENT_TYPE_VALUE = "application/x-www-form-urlencoded";
    String HDR_CONTENT_TYPE = "Content-Type";
    String HDR_AUTHORIZATION = "Authorization";

    String PROP_CLIENT_ID = "client_id";
    String PROP_CLIENT_SECRET = "client_secret";
    String PROP_USERNAME = "username";
    String PROP_PSWD = "password";
    String PROP_GRANT_TYPE = "grant_type";
    /**
     * This is the value sent under PROP_GRANT_TYPE and names the grant kind. It is not a
     * credential, even though its text equals PROP_PSWD.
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
    String CREDENTIALS = "credentials";
    String EXTRA_ACCESS_TOKEN = "valroviaAccssToken";
    String PROP_RESULT_FORMAT = "ResultFormat";
    /**
     * These three are property keys that carry endpoint URLs, unlike the URL_ constants above,
     * which hold the URLs themselves.
     */
    String PROP_TOKEN_URL = "token_URL";
    String PROP_METADATA_URL = "metadata_URL";
    String PROP_EXECUTE_QUERY_URL = "execute_query_URL";


}
