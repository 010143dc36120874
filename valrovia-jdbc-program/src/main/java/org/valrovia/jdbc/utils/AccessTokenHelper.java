/*
 * Requests an access token by posting the client id, client secret, user name, password, grant
 * type and scope as form fields to the given URL. The parsed JSON body goes to the callback; the
 * call blocks, and only a UnirestException reaches onError, with its message.
 */
package org.valrovia.jdbc.utils;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import org.valrovia.jdbc.Cons;
import org.json.JSONObject;

public class AccessTokenHelper {
    public void getToken(String url, String clientId, String clientSecret, String username, String pswd, String grantType, String scope, final CallBack<JSONObject> callBack) {
        try {
            // The Content-Type is set to form URL encoding to match the field-based body.
            HttpResponse<JsonNode> response = Unirest.post(url)
                    .header(Cons.HDR_CONTENT_TYPE, Cons.HDR_CONTENT_TYPE_VALUE)
                    .field(Cons.PROP_CLIENT_ID, clientId)
                    .field(Cons.PROP_CLIENT_SECRET, clientSecret)
                    .field(Cons.PROP_USERNAME, username)
                    .field(Cons.PROP_PSWD, pswd)
                    .field(Cons.PROP_GRANT_TYPE, grantType)
                    .field(Cons.PROP_SCOPE, scope)
                    .asJson();
            JSONObject js = response.getBody().getObject();
            // The status is not checked, so an error body from the server also arrives through
            // onSuccess.
            callBack.onSuccess(js);
        } catch (UnirestException e) {
            callBack.onError(e.getMessage());
        }
    }
}
