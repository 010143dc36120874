/*
 * Posts a CQL query as form fields to the execute endpoint and passes the parsed JSON body to a
 * callback. The first method ignores its object argument and sends a fixed query for saved
 * queries, authorizing with the token stored in Pref under EXTRA_ACCESS_TOKEN. The second takes
 * the URL, authorization, format, type and query from its caller. Both block on the calling
 * thread, print the body before calling back, and send only UnirestException to onError.
 */
package org.valrovia.jdbc.unitTest;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import org.valrovia.jdbc.Cons;
import org.valrovia.jdbc.Pref;
import org.json.JSONObject;

public class ExecuteCQL_Helper {
    public void executeCQL(Object object, final CallBack<JSONObject> callBack) {
        try {
            // The stored value goes into the Authorization header as is; no scheme prefix is added
            // here.
            HttpResponse<JsonNode> response = Unirest.post(Cons.URL_EXECUTE_CQL)
                    .header(Cons.HDR_AUTHORIZATION, Pref.get().getString(Cons.EXTRA_ACCESS_TOKEN))
                    .field(Cons.PROP_RESULT_FORMAT, "JSON")
                    .field(Cons.PROP_TYPE, "QUERY")
                    .field(Cons.PROP_QUERY, " SELECT [CQL],[Description],[REST API URL] as" +
                            " 'RESTAPIURL',[API Result Format] as 'APIResultFormat',[Name],[Type]" +
                            "FROM [Valrovia].[Saved Queries] WHERE [Deleted] IS NULL\n")
                    .asJson();
            System.out.println("\n\n\n");
            JSONObject js = response.getBody().getObject();
            System.out.println(js);
            // The HTTP status is never checked, so any response with a parsable JSON object body
            // reaches onSuccess.
            callBack.onSuccess(js);
        } catch (UnirestException e) {
            callBack.onError(e.getMessage());
        }
    }


    public void executeCQL(String url, String authorization, String resultFormat, String type, String query, final CallBack<JSONObject> callBack) {
        try {
            HttpResponse<JsonNode> response = Unirest.post(url)
                    .header(Cons.HDR_AUTHORIZATION, authorization)
                    .field(Cons.PROP_RESULT_FORMAT, resultFormat)
                    .field(Cons.PROP_TYPE, type)
                    .field(Cons.PROP_QUERY, query)
                    .asJson();
            System.out.println("\n\n\n");
            System.out.println(response.getBody().getObject());
            // The body is read again here rather than reusing the printed object.
            callBack.onSuccess(response.getBody().getObject());
        } catch (UnirestException e) {
            callBack.onError(e.getMessage());
        }
    }


}
