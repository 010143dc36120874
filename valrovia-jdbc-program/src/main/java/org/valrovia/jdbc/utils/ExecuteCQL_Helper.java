/*
 * Posts a query to the given URL with an Authorization header and ResultFormat, Type and Query
 * form fields, then passes the parsed JSON body to the callback. Unlike the unitTest copy, it
 * prints nothing.
 */
package org.valrovia.jdbc.utils;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import org.valrovia.jdbc.Cons;
import org.json.JSONObject;

public class ExecuteCQL_Helper {

    public void executeCQL(String url, String authorization, String resultFormat, String type,
                           String query, final CallBack<JSONObject> callBack) {
        try {
            HttpResponse<JsonNode> response = Unirest.post(url)
                    .header(Cons.HDR_AUTHORIZATION, authorization)
                    .field(Cons.PROP_RESULT_FORMAT, resultFormat)
                    .field(Cons.PROP_TYPE, type)
                    .field(Cons.PROP_QUERY, query)
                    .asJson();
            // Any response with a JSON object body goes to onSuccess, whatever its status.
            callBack.onSuccess(response.getBody().getObject());
        } catch (UnirestException e) {
            callBack.onError(e.getMessage());
        }
    }
}
