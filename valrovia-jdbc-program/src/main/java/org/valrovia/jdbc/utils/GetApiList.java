/*
 * Posts a request with no form fields to the given URL, sending the access token as the
 * Authorization header, and returns the parsed JSON body through the callback.
 */
package org.valrovia.jdbc.utils;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import org.valrovia.jdbc.Cons;
import org.json.JSONObject;

public class GetApiList {
    public void getList(String url, String accessToken, final CallBack<JSONObject> callBack) {
        HttpResponse<JsonNode> response = null;
        try {
            response = Unirest.post(url)
                    .header(Cons.HDR_CONTENT_TYPE, Cons.HDR_CONTENT_TYPE_VALUE)
                    .header(Cons.HDR_AUTHORIZATION, accessToken)
                    .asJson();
            callBack.onSuccess(response.getBody().getObject());
        } catch (UnirestException e) {
            // Only failures raised as UnirestException arrive here.
            callBack.onError(e.getMessage());
        }
    }
}
