/*
 * Each request's body is read as form fields. Then, under a lock on the one in-memory database
 * connection, a route is picked by path suffix in this order: token grant, Bearer check against
 * the tokens handed out so far, ExecuteCQL, table metadata, and finally a saved query looked up by
 * the path from "API/" on. SQL and argument errors become a 400 JSON error, and no other exception
 * type is caught. Issued tokens live only in memory and never expire here, whatever expires_in
 * says.
 */
package org.valrovia.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Valrovia server, which can't be had here. Its sign-in part is plain: any password
 * grant with a user name and a password gets a new token. Its data part runs the CQL that it gets on
 * a SQLite database loaded from valrovia.sql, as given, and answers with what the database returns.
 * It serves plain HTTP on the port it is given and, with a keystore path, HTTPS on 443 with a
 * self-signed certificate for localhost, server.example and api.example that keytool makes there.
 * Paths are matched after any prefix, such as /tenant/.
 * <p>
 * Usage: StandInServer PORT [KEYSTORE]
 */
public class StandInServer {
    private static final String CATALOG = "Valrovia";
    private static final String KEYSTORE_PASSWORD = "changeit";
    private static final DateTimeFormatter STORED_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    // The text form that the driver's ValroviaClient.wrapObject parses
    private static final DateTimeFormatter SENT_DATE_TIME = DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm ", Locale.ROOT);

    private final Connection db;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<HttpServer> servers = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("Valrovia stand-in: http://localhost:" + server.getPort() + "/"
                + (args.length > 1 ? " and https://server.example/, https://api.example/ on 443" : ""));
    }

    public StandInServer(int port, String keystore) throws Exception {
        db = DriverManager.getConnection("jdbc:sqlite::memory:");
        try (InputStream in = StandInServer.class.getResourceAsStream("/valrovia.sql");
             Statement statement = db.createStatement()) {
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*\n")) {
                statement.executeUpdate(sql);
            }
        }
        servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        if (keystore != null) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
            servers.add(https);
        }
        for (HttpServer server : servers) {
            server.createContext("/", this::handle);
            server.start();
        }
    }

    public int getPort() {
        return servers.get(0).getAddress().getPort();
    }

    public void stop() throws SQLException {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        db.close();
    }

    private static SSLContext sslContext(String keystore) throws Exception {
        if (!new File(keystore).exists()) {
            new File(keystore).getAbsoluteFile().getParentFile().mkdirs();
            // Certificates left unencrypted, so that a JVM can trust the file without its password.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-J-Dkeystore.pkcs12.macAlgorithm=NONE",
                    "-genkeypair", "-keystore", keystore, "-storetype", "PKCS12", "-storepass", KEYSTORE_PASSWORD,
                    "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,dns:server.example,dns:api.example")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + keystore);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = form(exchange);
        int status = 200;
        Object body;
        try {
            synchronized (db) {
                if (path.endsWith("/ValroviaSSO/identity/connect/token")) {
                    body = token(form);
                } else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")))) {
                    status = 401;
                    body = error("A valid Bearer token is needed");
                } else if (path.endsWith("/Valrovia/API/ExecuteCQL")) {
                    body = query(form.get("Query"));
                } else if (path.endsWith("/Valrovia/API/Configuration/getValroviaMetaData")) {
                    body = metaData();
                } else {
                    body = path.contains("/API/") ? savedQuery(path.substring(path.indexOf("/API/") + 1)) : null;
                    if (body == null) {
                        status = 404;
                        body = error("No saved query or other resource at " + path);
                    }
                }
            }
        } catch (SQLException | IllegalArgumentException e) {
            status = 400;
            body = error(e.getMessage());
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static JSONObject error(String message) {
        return new JSONObject().put("error", message);
    }

    private JSONObject token(Map<String, String> form) {
        if (!"password".equals(form.get("grant_type"))) {
            throw new IllegalArgumentException("unsupported_grant_type");
        }
        if (isEmpty(form.get("username")) || isEmpty(form.get("password"))) {
            throw new IllegalArgumentException("invalid_grant: a user name and a password are needed");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add("Bearer " + token);
        return new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private JSONObject savedQuery(String restApiUrl) throws SQLException {
        try (PreparedStatement statement = db.prepareStatement(
                "SELECT [CQL] FROM [Valrovia].[Saved Queries] WHERE [REST API URL] = ? AND [Deleted] IS NULL")) {
            statement.setString(1, restApiUrl);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? query(rs.getString(1)) : null;
            }
        }
    }

    private JSONObject query(String cql) throws SQLException {
        if (isEmpty(cql)) {
            throw new IllegalArgumentException("No Query");
        }
        JSONArray schema = new JSONArray();
        JSONArray data = new JSONArray();
        try (Statement statement = db.createStatement(); ResultSet rs = statement.executeQuery(cql)) {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> types = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                types.add(typeName(meta.getColumnTypeName(i)));
                schema.put(new JSONObject().put("columnName", meta.getColumnLabel(i)).put("type", types.get(i - 1)));
            }
            while (rs.next()) {
                JSONArray row = new JSONArray();
                for (int i = 1; i <= types.size(); i++) {
                    row.put(rs.getObject(i) == null ? JSONObject.NULL : cell(rs, i, types.get(i - 1)));
                }
                data.put(row);
            }
        }
        return new JSONObject().put("schema", schema).put("data", data);
    }

    private static String cell(ResultSet rs, int i, String type) throws SQLException {
        switch (type) {
            case "Boolean":
                return String.valueOf(rs.getBoolean(i));
            case "Byte[]":
                return Base64.getEncoder().encodeToString(rs.getBytes(i));
            case "DateTime":
                try {
                    return LocalDateTime.parse(rs.getString(i), STORED_DATE_TIME).format(SENT_DATE_TIME);
                } catch (DateTimeParseException e) {
                    return rs.getString(i);
                }
            default:
                return rs.getString(i);
        }
    }

    /**
     * The server's type name for a declared SQLite type.
     */
    private static String typeName(String declaredType) {
        String type = declaredType == null ? "" : declaredType.toUpperCase(Locale.ROOT);
        if (type.contains("BOOL")) {
            return "Boolean";
        } else if (type.contains("DATE") || type.contains("TIME")) {
            return "DateTime";
        } else if (type.contains("INT")) {
            return "Int32";
        } else if (type.contains("REAL") || type.contains("DOUB") || type.contains("FLOA") || type.contains("NUM")) {
            return "Double";
        } else if (type.contains("BLOB")) {
            return "Byte[]";
        }
        return "String";
    }

    /**
     * One object for each column of every table, under the keys that the driver reads.
     */
    private JSONArray metaData() throws SQLException {
        JSONArray columns = new JSONArray();
        try (Statement tables = db.createStatement();
             ResultSet table = tables.executeQuery("SELECT schema, name, type FROM pragma_table_list"
                     + " WHERE schema NOT IN ('main', 'temp') AND name NOT LIKE 'sqlite_%' ORDER BY schema, name");
             PreparedStatement tableColumns = db.prepareStatement(
                     "SELECT cid, name, type, \"notnull\" FROM pragma_table_info(?, ?) ORDER BY cid")) {
            while (table.next()) {
                tableColumns.setString(1, table.getString("name"));
                tableColumns.setString(2, table.getString("schema"));
                try (ResultSet column = tableColumns.executeQuery()) {
                    while (column.next()) {
                        String type = typeName(column.getString("type"));
                        boolean nullable = column.getInt("notnull") == 0;
                        columns.put(new JSONObject()
                                .put("table_CAT", CATALOG)
                                .put("table_SCHEM", table.getString("schema"))
                                .put("table_NAME", table.getString("name"))
                                .put("table_TYPE", table.getString("type").toUpperCase(Locale.ROOT))
                                .put("column_NAME", column.getString("name"))
                                .put("type_NAME", type)
                                .put("column_SIZE", columnSize(type))
                                .put("num_PREC_RADIX", 10)
                                .put("nullable", nullable ? 1 : 0)
                                .put("is_NULLABLE", nullable ? "YES" : "NO")
                                .put("ordinal_POSITION", column.getInt("cid") + 1));
                    }
                }
            }
        }
        return columns;
    }

    private static int columnSize(String type) {
        switch (type) {
            case "Int32":
                return 10;
            case "Double":
                return 15;
            case "DateTime":
                return 19;
            case "Boolean":
                return 1;
            default:
                return 255;
        }
    }
}
