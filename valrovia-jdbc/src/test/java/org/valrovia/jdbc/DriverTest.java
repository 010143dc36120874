/*
 * Drives the driver end to end through DriverManager against a StandInServer on a port the system
 * picks. Each test opens its own connection with the same OAuth properties. The tests cover token
 * reuse across connections, pattern-filtered metadata, typed cells from plain and prepared
 * statements, and what a failed or unreachable query throws. The server is started once for the
 * class and shared by all tests, so nothing here may depend on test order.
 */
package org.valrovia.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.valrovia.jdbc.model.Token;
import org.valrovia.standin.StandInServer;

/**
 * The driver's jobs through DriverManager, against the stand-in server on a free port.
 */
public class DriverTest {
    /**
     * One row of six columns, each of a different type, so assertBuildingA can check the Java
     * class of every cell.
     */
    private static final String BUILDING_A = "SELECT [Id], [Weight], [Name], [Installed], [Active], [Thumbnail]"
            + " FROM [BIM].[Elements] WHERE [Id] = 2";

    private static StandInServer standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back.
        standIn = new StandInServer(0, null);
    }

    @AfterClass
    public static void stopStandIn() throws SQLException {
        standIn.stop();
    }

    private static Connection connect() throws SQLException {
        return connect("http://localhost:" + standIn.getPort() + "/tenant/Valrovia/API/ExecuteCQL");
    }

    /**
     * The property keys match Cons' PROP_ names. Only the query URL varies, so one test can aim
     * queries at a port with no listener while token and metadata still come from the live server.
     */
    private static Connection connect(String executeQueryUrl) throws SQLException {
        String server = "localhost:" + standIn.getPort();
        Properties properties = new Properties();
        properties.put("client_id", "client");
        properties.put("client_secret", "secret");
        properties.put("username", "admin");
        properties.put("password", "password");
        properties.put("grant_type", "password");
        properties.put("scope", "js_api");
        properties.put("token_URL", "http://" + server + "/tenant/ValroviaSSO/identity/connect/token");
        properties.put("metadata_URL", "http://" + server + "/tenant/Valrovia/API/Configuration/getValroviaMetaData");
        properties.put("execute_query_URL", executeQueryUrl);
        // The host, port and tenant path in the JDBC URL are the same ones the property URLs use.
        return DriverManager.getConnection("jdbc:valrovia://" + server + "/tenant", properties);
    }

    /**
     * Reads to the end, consuming the result set; values keep the result's order, which the list
     * comparisons below depend on.
     */
    private static List<String> column(ResultSet rs, String label) throws SQLException {
        List<String> values = new ArrayList<>();
        while (rs.next()) {
            values.add(rs.getString(label));
        }
        return values;
    }

    @Test
    public void connectingGetsATokenThatTheNextConnectionReuses() throws SQLException {
        try (Connection first = connect()) {
            String token = Token.get().getAccessToken();
            Date generated = Token.get().getGenerationTime();
            // The token is stored with its Bearer prefix.
            assertTrue(token, token.matches("Bearer \\w+"));
            try (Connection second = connect()) {
                assertEquals(token, Token.get().getAccessToken());
                // assertSame on the generation time shows the second connection kept the same
                // Token state instead of requesting a new one.
                assertSame(generated, Token.get().getGenerationTime());
            }
        }
    }

    @Test
    public void metadataListsTheServersTablesAndFiltersByPattern() throws SQLException {
        try (Connection connection = connect()) {
            DatabaseMetaData meta = connection.getMetaData();
            assertEquals(Arrays.asList("Valrovia"), column(meta.getCatalogs(), "TABLE_CAT"));
            // Both schemas sit under the single catalog, Valrovia.
            assertEquals(Arrays.asList("BIM", "Valrovia"), column(meta.getSchemas(), "TABLE_SCHEM"));
            assertEquals(Arrays.asList("Elements", "Saved Queries"), column(meta.getTables(null, null, "%", null), "TABLE_NAME"));
            // The catalog is matched exactly and the table name by pattern, so "Saved%" keeps only
            // "Saved Queries".
            assertEquals(Arrays.asList("Saved Queries"), column(meta.getTables("Valrovia", null, "Saved%", null), "TABLE_NAME"));
            // "_" stands for one character, so "Elem_nts" matches "Elements"; "%Id" keeps only
            // names that end in Id, here "Id" and "Parent Id".
            assertEquals(Arrays.asList("Id", "Parent Id"), column(meta.getColumns(null, "BIM", "Elem_nts", "%Id"), "COLUMN_NAME"));
            ResultSet columns = meta.getColumns(null, null, "Elements", "Active");
            assertTrue(columns.next());
            assertEquals("Elements", columns.getString("TABLE_NAME"));
            assertEquals("BIT", columns.getString("TYPE_NAME"));
        }
    }

    /** Row 2 of [BIM].[Elements], each cell as its Java type, read by index and by label. */
    private static void assertBuildingA(ResultSet rs) throws SQLException {
        assertTrue(rs.next());
        // assertEquals boxes 2 as an Integer, so the cell must come back as an Integer; a Long
        // holding 2 would fail.
        assertEquals(2, rs.getObject(1));
        assertEquals(840000.25, rs.getObject("Weight"));
        assertEquals("Building A", rs.getObject("Name"));
        assertEquals(Timestamp.valueOf("2023-06-15 14:30:00"), rs.getObject("Installed"));
        assertEquals(true, rs.getObject(5));
        // The thumbnail comes back as the server's text, a String, not as bytes.
        assertEquals("/9j/", rs.getObject("Thumbnail"));
        // Exactly one row matches.
        assertFalse(rs.next());
    }

    @Test
    public void queryReturnsEachTypeAsItsJavaType() throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            assertBuildingA(statement.executeQuery(BUILDING_A));
        }
    }

    @Test
    public void preparedQueryReturnsEachTypeAsItsJavaType() throws SQLException {
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(BUILDING_A)) {
            assertBuildingA(statement.executeQuery());
        }
    }

    @Test
    public void aFailedQueryThrowsAndTheConnectionRunsTheNext() throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            assertThrows(SQLException.class, () -> statement.executeQuery("SELECT [Id] FROM [BIM].[Nothing]"));
            // The same statement runs a second query after the failure and returns the Name of row
            // 1.
            assertEquals(Arrays.asList("Site"), column(statement.executeQuery("SELECT [Name] FROM [BIM].[Elements] WHERE [Id] = 1"), "Name"));
        }
    }

    @Test
    public void aQueryThatCannotReachTheServerThrowsItsIOException() throws Exception {
        int closedPort;
        // Binding to port 0 and closing the socket right away yields a port that was free and now
        // has no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (Connection connection = connect("http://localhost:" + closedPort + "/tenant/Valrovia/API/ExecuteCQL");
             Statement statement = connection.createStatement()) {
            SQLException failed = assertThrows(SQLException.class, () -> statement.executeQuery(BUILDING_A));
            // The IOException sits two causes down: ValroviaMeta.executeQuery wraps it in a
            // RuntimeException, and that arrives wrapped in the SQLException.
            assertTrue(failed.getMessage(), failed.getCause().getCause() instanceof IOException);
        }
    }
}
