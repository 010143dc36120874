/*
 * These tests start one server for the whole class, reset nothing between tests, and send every
 * helper's callback into a Result so that each answer or error can be asserted. Most tests first
 * sign in through bearer() and then call one helper, reading a single column of the returned data
 * array. Pref is process-wide, so the one test that writes to it removes its entry again. The
 * server's keystore file is the JVM's trust store file, which is how the HTTPS listener's
 * certificate is trusted.
 */
package org.valrovia.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.Gson;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.valrovia.jdbc.json.PreparedQueryRequest;
import org.valrovia.jdbc.model.StatementParameter;
import org.valrovia.jdbc.utils.AccessTokenHelper;
import org.valrovia.jdbc.utils.ExecuteCQL_Helper;
import org.valrovia.jdbc.utils.GetApiList;
import org.valrovia.standin.StandInServer;

/**
 * The program and the helper calls at the fixed https URLs of Cons, which the build points at the
 * stand-in server (its hosts file and keystore).
 */
public class ValroviaProgramTest {
    private static StandInServer standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port for plain HTTP. If the trustStore property is
        // unset, the path is null and no HTTPS listener starts, so the https URLs of Cons would
        // find no server.
        standIn = new StandInServer(0, System.getProperty("javax.net.ssl.trustStore"));
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        standIn.stop();
    }

    /** What reaches a CallBack of either package. */
    private static class Result implements org.valrovia.jdbc.utils.CallBack<JSONObject>,
            org.valrovia.jdbc.unitTest.CallBack<JSONObject> {
        JSONObject response;
        String error;

        @Override
        public void onSuccess(JSONObject response) {
            this.response = response;
        }

        @Override
        public void onError(String error) {
            this.error = error;
        }

        /** The cells of one column of a query's answer. */
        List<Object> column(int index) {
            // The error text is the assertion message, so a call that went to onError shows why it
            // failed.
            assertNotNull(error, response);
            List<Object> cells = new ArrayList<>();
            // Each row is a JSONArray. The server sends every non-null cell as a string, so
            // expected cells are strings such as "4", not numbers.
            for (Object row : response.getJSONArray("data")) {
                cells.add(((JSONArray) row).get(index));
            }
            return cells;
        }
    }

    private static Result getToken(String url) {
        Result result = new Result();
        // The client id and secret are fixed words. The server checks only grant_type, username
        // and password.
        new AccessTokenHelper().getToken(url, "client", "secret", Cons.USERNAME, Cons.PASSWORD,
                Cons.PROP_GRANT_TYPE_VALUE, Cons.PROP_SCOPE_VALUE, result);
        return result;
    }

    private static String bearer() {
        // Each call signs in again and gets a fresh token. The server stores "Bearer " plus the
        // token and compares the whole Authorization header, so the prefix must be added here.
        return "Bearer " + getToken(Cons.URL_GET_TOKEN).response.getString("access_token");
    }

    @Test
    public void programPrintsTheCatalogsResultSet() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured for the assertion and restored in finally, so a failing main does not
        // leave System.out redirected for later tests.
        System.setOut(new PrintStream(printed, true));
        try {
            ValroviaDriver.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The expected text is the default toString of Avatica's Meta.MetaResultSet, the class
        // name followed by "@", so only this prefix can be checked.
        assertTrue(printed.toString(), printed.toString().startsWith("org.apache.calcite.avatica.Meta$MetaResultSet@"));
    }

    @Test
    public void getTokenHandsTheTokenToTheCallBack() {
        Result token = getToken(Cons.URL_GET_TOKEN);
        assertEquals("Bearer", token.response.getString("token_type"));
        // The server builds tokens from a UUID with its dashes removed, so only letters and digits
        // are expected.
        assertTrue(token.response.getString("access_token").matches("\\w+"));
    }

    @Test
    public void executeCqlHandsTheRowsToTheCallBack() {
        Result result = new Result();
        new ExecuteCQL_Helper().executeCQL(Cons.URL_EXECUTE_CQL, bearer(), "JSON", "QUERY",
                "SELECT [Name] FROM [BIM].[Elements] WHERE [Parent Id] = 2", result);
        assertEquals(Arrays.asList("Floor 1", "Floor 2"), result.column(0));
    }

    @Test
    public void getListHandsTheSavedApisRowsToTheCallBack() {
        Result result = new Result();
        new GetApiList().getList(Cons.URL_CALL_VALROVIA, bearer(), result);
        // The saved query's cells arrive as text, so the numeric column is compared as "0", "1",
        // "2", "2".
        assertEquals(Arrays.asList("Site", "Building A", "Floor 1", "Floor 2"), result.column(1));
        assertEquals(Arrays.asList("0", "1", "2", "2"), result.column(2));
    }

    @Test
    public void savedQueriesAreAuthorisedByTheTokenStoredInPref() {
        // The token is stored where the first executeCQL overload reads it. It is removed in
        // finally so that no other test sees it.
        Pref.get().putString(Cons.EXTRA_ACCESS_TOKEN, bearer());
        try {
            Result saved = new Result();
            // That overload ignores its first argument and sends a fixed query whose fifth column,
            // index 4, is [Name].
            new org.valrovia.jdbc.unitTest.ExecuteCQL_Helper().executeCQL(null, saved);
            assertEquals(Arrays.asList("BIM Recursive", "BIM Elements"), saved.column(4));

            Result query = new Result();
            new org.valrovia.jdbc.unitTest.ExecuteCQL_Helper().executeCQL(Cons.URL_EXECUTE_CQL,
                    Pref.get().getString(Cons.EXTRA_ACCESS_TOKEN), "JSON", "QUERY", "SELECT COUNT(*) FROM [BIM].[Elements]", query);
            // COUNT(*) yields one row with one cell, which comes back as the string "4".
            assertEquals(Arrays.asList("4"), query.column(0));
        } finally {
            Pref.get().remove(Cons.EXTRA_ACCESS_TOKEN);
        }
        // Once the key has been removed, Pref is expected to give an empty string, not null.
        assertEquals("", Pref.get().getString(Cons.EXTRA_ACCESS_TOKEN));
    }

    @Test
    public void aServerThatIsNotThereReachesOnError() throws Exception {
        String nowhere;
        // The socket takes a free port and is closed at the end of the try block, so the URL
        // points at a port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            nowhere = "http://localhost:" + socket.getLocalPort() + "/tenant/";
        }
        // getToken runs at once against that URL. The other three Results are filled by the calls
        // below.
        List<Result> results = Arrays.asList(getToken(nowhere + "ValroviaSSO/identity/connect/token"),
                new Result(), new Result(), new Result());
        new ExecuteCQL_Helper().executeCQL(nowhere + "Valrovia/API/ExecuteCQL", "", "JSON", "QUERY", "SELECT 1", results.get(1));
        new GetApiList().getList(nowhere + "API/BIM/BIM%20Recursive", "", results.get(2));
        new org.valrovia.jdbc.unitTest.ExecuteCQL_Helper().executeCQL(nowhere + "Valrovia/API/ExecuteCQL", "", "JSON", "QUERY", "SELECT 1", results.get(3));
        // A refused connection must reach onError only. Any response at all would have gone to
        // onSuccess.
        for (Result result : results) {
            assertNull(result.response);
            assertNotNull(result.error);
        }
    }

    @Test
    public void preparedQueryRequestCarriesItsParamsAsJson() {
        PreparedQueryRequest request = new PreparedQueryRequest();
        request.setParams(Arrays.asList(new StatementParameter("java.lang.Integer", "42")));
        // Gson writes the params field and each parameter's className and value, and the expected
        // JSON fixes both the names and their order.
        assertEquals("{\"params\":[{\"className\":\"java.lang.Integer\",\"value\":\"42\"}]}", new Gson().toJson(request));
    }
}
