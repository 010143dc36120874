/*
 * Connects a JDBC-style driver to a remote query service over HTTP and turns its JSON replies into
 * driver metadata and typed rows. The constructor builds an Apache HttpClient, adding HTTPS with
 * key and trust stores when the "ssl" property is set. connect obtains a bearer token by a form
 * POST and caches it, with its creation time and URL, in the shared Token singleton, which the
 * metadata and query calls read for their Authorization header. retrieveMetaData refreshes that
 * token through the URL stored by an earlier token request, so connect is expected to run first.
 * Metadata rows are grouped into tables, schemas and catalogs, and query replies pass through Gson
 * into Avatica column metadata and rows of Java values built from the reply's strings.
 */
package org.valrovia.jdbc.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.apache.calcite.avatica.ColumnMetaData;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.valrovia.jdbc.connection.ValroviaConnectionInfo;
import org.valrovia.jdbc.meta.ValroviaMeta;
import org.valrovia.jdbc.model.CQLModel;
import org.valrovia.jdbc.model.SQLResponseStub;
import org.valrovia.jdbc.model.Schema;
import org.valrovia.jdbc.model.StatementParameter;
import org.valrovia.jdbc.model.TableMetaStub;
import org.valrovia.jdbc.model.Token;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remote client that authenticates, fetches catalog metadata and runs queries; apart from the HTTP
 * client, which tests can swap, all per-connection settings come from the connection properties
 * read at construction.
 */
public class ValroviaClient implements IRemoteClient
{
    public static final Logger logger = LoggerFactory.getLogger(ValroviaClient.class);

    /**
     * Source of the base URL and project name used when checking metadata requests.
     */
    private final ValroviaConnectionInfo connInfo;
    /**
     * Connection properties supplying the SSL switch and store settings, the token, metadata and
     * query URLs, and the credential fields sent for a token.
     */
    private final Properties connProps;
    /**
     * Not final so that setHttpClient can replace the client built in the constructor.
     */
    private HttpClient httpClient;
    private final ObjectMapper jsonMapper;

    private Preferences preferences;

    /**
     * Builds a plain DefaultHttpClient, then with ssl=true registers an https scheme on port 443.
     * Two-way TLS is used only when all six key and trust store settings resolve, from connection
     * properties or JVM system properties; otherwise the platform default socket factory is used.
     * Any failure while loading stores or building the factory is rethrown as a RuntimeException,
     * so the client cannot be constructed half-configured.
     */
    public ValroviaClient(ValroviaConnectionInfo connInfo)
    {
        this.connInfo = connInfo;
        this.connProps = connInfo.getConnectionProperties();
        this.jsonMapper = new ObjectMapper();

        preferences = Preferences.userRoot().node( "credentials" );

        this.httpClient = new DefaultHttpClient();

        if (isSSL())
        {
            try
            {
                SSLSocketFactory sslsf;
                // Needs both the key store and the trust store complete; if either lacks any of
                // its three settings, the one-way branch is taken.
                if (isSetKeyTrustStore()) {//2-way ssl
                    KeyStore ks = KeyStore.getInstance(getSSLProperty("javax.net.ssl.keyStoreType"));
                    File ksFile = new File(getSSLProperty("javax.net.ssl.keyStore"));

                    // try-with-resources closes the store file even when load throws, for example
                    // on a wrong password.
                    try(FileInputStream keyStoreStream = new FileInputStream(ksFile)) {
                        ks.load(keyStoreStream, getSSLProperty("javax.net.ssl.keyStorePassword").toCharArray());
                    }

                    KeyStore ts = KeyStore.getInstance(getSSLProperty("javax.net.ssl.trustStoreType"));
                    File tsFile = new File(getSSLProperty("javax.net.ssl.trustStore"));

                    try(FileInputStream trustStoreStream = new FileInputStream(tsFile)) {
                        ts.load(trustStoreStream, getSSLProperty("javax.net.ssl.trustStorePassword").toCharArray());
                    }

                    // The key store password is also passed as the password for the private keys
                    // inside it.
                    sslsf = new SSLSocketFactory(ks, getSSLProperty("javax.net.ssl.keyStorePassword"), ts);
                }
                else //1-way ssl
                {
                    // verify the server against the default trust store
                    sslsf = SSLSocketFactory.getSocketFactory();
                }
                // Registration is on this client's own connection manager, so it affects only
                // requests sent through httpClient.
                httpClient.getConnectionManager().getSchemeRegistry().register(
                        new Scheme("https", 443, sslsf)
                );
            }
            catch (Exception e) {
                throw new RuntimeException("Initialize HTTPS client failed", e);
            }
        }
    }

    /**
     * Test hook that replaces the HTTP client; requests made through Unirest are not affected by
     * it.
     */
    @VisibleForTesting
    void setHttpClient(HttpClient httpClient)
    {
        this.httpClient = httpClient;
    }

    /**
     * Maps a java.sql.Types code to the Java class that Avatica uses to choose a column
     * representation; for example Types.TIMESTAMP gives Timestamp.class. Any code not listed, such
     * as Types.OTHER, falls through to Object.class.
     */
    public static Class convertType(int sqlType)
    {
        Class result = Object.class;

        switch(sqlType)
        {
            case Types.BIGINT:
                result = Long.class;
                break;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                result = Byte[].class;
                break;
            case Types.TINYINT:
                result = Byte.class;
                break;
            case Types.SMALLINT:
                result = Short.class;
                break;
            case Types.INTEGER:
                result = Integer.class;
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.REAL:
                result = Double.class;
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
                result = BigDecimal.class;
                break;
            case Types.TIME:
                result = Time.class;
                break;
            case Types.TIMESTAMP:
                result = Timestamp.class;
                break;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                result = String.class;
                break;
            case Types.BIT:
            case Types.BOOLEAN:
                result = Boolean.class;
                break;
            case Types.DATE:
                result = Date.class;
                break;
        }

        return result;
    }

    /**
     * Converts one cell's text into the Java value for its SQL type; null stays null and unlisted
     * types return the text unchanged. Number parsing throws NumberFormatException on bad text,
     * for example "abc" for INTEGER, and that propagates to the caller. TIME and DATE use the
     * java.sql valueOf formats, and binary types return the UTF-8 bytes of the text.
     */
    public static Object wrapObject(String value, int sqlType)
    {
        if (null == value)
        {
            return null;
        }

        switch(sqlType)
        {
            case Types.BIGINT:
                return Long.valueOf(value);
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return value.getBytes(StandardCharsets.UTF_8);
            case Types.TINYINT:
                return Byte.valueOf(value);
            case Types.SMALLINT:
                return Short.valueOf(value);
            case Types.INTEGER:
                return Integer.valueOf(value);
            case Types.FLOAT:
                return Float.valueOf(value);
            case Types.REAL:
            case Types.DOUBLE:
                return Double.valueOf(value);
            case Types.DECIMAL:
            case Types.NUMERIC:
                return new BigDecimal(value);
            case Types.TIME:
                return Time.valueOf(value);
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                return value;
            case Types.BIT:
            case Types.BOOLEAN:
                return Boolean.valueOf(value);
            case Types.DATE:
                return Date.valueOf(value);
            case Types.TIMESTAMP:
                // Timestamps are parsed as month abbreviation, day, comma, year, then 12-hour hour
                // and minute; Locale.ROOT keeps month-name parsing independent of the JVM default
                // locale.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm ", Locale.ROOT);
                java.util.Date date = null;
                try {
                    date = sdf.parse(value);
                } catch (ParseException e) {
                    e.printStackTrace();
                    logger.error("Failed to parse date");
                    return null;
                }
                return new Timestamp(date.getTime());
            default:
                return value;
        }
    }

    /**
     * Missing "ssl" means plain HTTP; Boolean.parseBoolean accepts only "true" in any letter case,
     * so any other value also means false.
     */
    private boolean isSSL() {
        return Boolean.parseBoolean(connProps.getProperty("ssl", "false"));
    }
    private boolean isSetKeyTrustStore() {
        return isSetKeyStore() && isSetTrustStore();
    }

    private boolean isSetKeyStore() {
        return getSSLProperty("javax.net.ssl.keyStoreType") != null &&
                getSSLProperty("javax.net.ssl.keyStore") != null &&
                getSSLProperty("javax.net.ssl.keyStorePassword") != null;
    }

    private boolean isSetTrustStore() {
        return getSSLProperty("javax.net.ssl.trustStoreType") != null &&
                getSSLProperty("javax.net.ssl.trustStore") != null &&
                getSSLProperty("javax.net.ssl.trustStorePassword") != null;
    }

    /**
     * A connection property overrides the JVM system property of the same name; the result is null
     * when neither is set, which is what the isSet checks test for.
     */
    private String getSSLProperty(String key) {
        return connProps.getProperty(key) != null ? connProps.getProperty(key) : System.getProperty(key);
    }

    /**
     * Chooses the scheme from the same ssl flag that configured the HTTP client, so the URL and
     * the registered scheme agree.
     */
    private String baseUrl() {
        return (isSSL() ? "https://" : "http://") + connInfo.getBaseUrl() ;
    }

    /**
     * Returns without any network call when a cached token is less than one hour old, counted as
     * generation time plus 3,600,000 ms. A token made at time T is reused at T+59 minutes and
     * replaced at T+60 minutes. Otherwise a new token is requested from token_URL or the built-in
     * default. A UnirestException is only logged, so connect can complete without a usable token.
     */
    @Override
    public void connect() throws IOException
    {
        logger.info("Connecting...");

        Token token = Token.get();

        String accessToken = token.getAccessToken();


        if(accessToken != null){

            // generateAccessToken sets the token and its generation time together, so a non-null
            // token here comes with a time.
            java.util.Date tokenGenerationTime = token.getGenerationTime();
            long tokenExpiryTime = tokenGenerationTime.getTime() + 3600*1000;

            java.util.Date currentDate = new java.util.Date();
            //If token is still valid
            if(currentDate.getTime() < tokenExpiryTime){
                return;
            }
        }

        String url = connProps.getProperty("token_URL");

        if(url == null || url.isEmpty()){
            logger.warn("Using default token generation URL as no URL was provided");
            url = "https://server.example/tenant/ValroviaSSO/identity/connect/token";
        }


        try
        {
            generateAccessToken(url);
        }catch (UnirestException e){
            logger.error("Exception while generating access token : " + e.getMessage());
        }
    }

    /**
     * Posts the credential fields from the connection properties as a form and stores "Bearer "
     * plus the returned access_token in the shared Token, together with the current time and the
     * URL used. Storing the URL lets later refreshes reach the same endpoint without the
     * properties. optString yields an empty string when the reply lacks access_token, so the
     * stored value is then just the prefix.
     */
    private String generateAccessToken(String URL) throws UnirestException {
        logger.info("Generating access token...");

        // Unirest timeouts are static settings, so 500,000 ms for connecting and for reading apply
        // to every Unirest request in the JVM from now on.
        Unirest.setTimeouts(500000, 500000);

        HttpResponse<JsonNode> response =
                Unirest.post(URL)
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .field("client_id", connProps.getProperty("client_id"))
                        .field("client_secret", connProps.getProperty("client_secret"))
                        .field("username", connProps.getProperty("username"))
                        .field("password", connProps.getProperty("password"))
                        .field("grant_type", connProps.getProperty("grant_type"))
                        .field("scope", connProps.getProperty("scope"))
                        .asJson();

        JsonNode json = response.getBody();
        JSONObject js = json.getObject();

        String accessToken = js.optString("access_token");
        accessToken = String.format(Locale.ROOT, "Bearer %s", accessToken);

        Token token = Token.get();

        token.setAccessToken(accessToken);

        token.setGenerationTime(new java.util.Date());

        token.setTokenURL(URL);

        return accessToken;
    }

    /**
     * Refreshes the token if it is missing or at least an hour old, posts to metadata_URL or the
     * built-in default, and assembles the project from catalogs down to columns. Every exception,
     * including JSON parsing errors, is logged and ends in the IOException after the catch blocks,
     * so callers never receive a partial project.
     */
    @Override
    public ValroviaMeta.ValroviaMetaProject retrieveMetaData(String project) throws IOException
    {
        // Checked only when the JVM runs with assertions enabled; otherwise a different project
        // name passes through and is used as the result's name.
        assert connInfo.getProject().equals(project);

        String metaDataURL = connProps.getProperty("metadata_URL");

        if(metaDataURL == null || metaDataURL.isEmpty()) {
            metaDataURL = String.format(Locale.ROOT, "%s%s", "https://server.example/tenant/", "Valrovia/API/Configuration/getValroviaMetaData?CompressJSON=false&ResultFormat=JSON&ValroviaDOMAIN=Valrovia");
        }

        logger.info("URL to retrieve metadata : " + metaDataURL);

        try {
            String accessToken = "";

            //check token. If not valid then generate a new one

            Token token = Token.get();

            accessToken = token.getAccessToken();

            if(accessToken != null){
                java.util.Date tokenGenerationTime = token.getGenerationTime();

                long time = tokenGenerationTime.getTime() + 3600*1000;

                java.util.Date currentDate = new java.util.Date();
                //If token is expired
                if(currentDate.getTime() >= time){
                    // Refreshes through the URL that the last generateAccessToken recorded, not
                    // through the token_URL property.
                    accessToken = generateAccessToken(token.getTokenURL());
                }
            }
            else{
                accessToken = generateAccessToken(token.getTokenURL());
            }

            Unirest.setTimeouts(500000, 500000);

            HttpResponse<JsonNode> response =
                    Unirest.post(metaDataURL)
                            .header("Content-Type", "application/x-www-form-urlencoded")
                            .header("Authorization", accessToken)
                            .asJson();

            // LinkedHashMap keeps tables in the order they first appear in the reply, and keying
            // by name merges all rows of one table.
            Map<String, TableMetaStub> tabs = new LinkedHashMap<>();

            parseMetaData(response, tabs);

            List<TableMetaStub> tableMetaStubs = new ArrayList<>(tabs.values());

            List<ValroviaMeta.ValroviaMetaTable> tables = convertMetaTables(tableMetaStubs);
            List<ValroviaMeta.ValroviaMetaSchema> schemas = convertMetaSchemas(tables);
            List<ValroviaMeta.ValroviaMetaCatalog> catalogs = convertMetaCatalogs(schemas);

            return new ValroviaMeta.ValroviaMetaProject(project, catalogs);

        } catch (UnirestException e) {
            logger.error("Failed to retrieve metadata : " + e.getMessage());
            e.printStackTrace();
        }
        catch (Exception e){
            logger.error("Failed to retrieve metadata : " + e.getMessage());
            e.printStackTrace();
        }

        // Reached on any failure, which callers get as an IOException.
        throw new IOException("Failed to retrieve metadata from " + metaDataURL);
    }

    /**
     * The reply is an array with one object per column, each also carrying its table's fields. The
     * first pass creates a stub per table_NAME, and a later row of the same table replaces the
     * earlier stub. Columns are added only in the second pass, after every stub exists, so no
     * column is lost to a replaced stub. Rows (A,c1),(A,c2),(B,c3) yield A holding c1 and c2, and
     * B holding c3. Tables are keyed by name alone, so equal names in different schemas share one
     * stub.
     */
    private void parseMetaData(HttpResponse<JsonNode> response, Map<String, TableMetaStub> tabs)
    {
        JsonNode body = response.getBody();
        JSONArray arr = body.getArray();
        for (int i = 0; i < arr.length(); i++) {
            // The cast throws ClassCastException if an element is not an object, and getString
            // throws when table_NAME is missing; either ends retrieveMetaData with an IOException.
            JSONObject o = (JSONObject) arr.get(i);
            tabs.put(o.getString("table_NAME"), setUpTab(o));
        }
        for (int i = 0; i < arr.length(); i++)
        {
            JSONObject o = (JSONObject) arr.get(i);
            setupColumns(o, tabs.get(o.getString("table_NAME")));
        }
    }

    /**
     * Copies one row into a column stub using the getColumns-style fields; optString gives "" and
     * optInt gives 0 for missing keys, so absent fields never produce null here.
     */
    private void setupColumns(JSONObject json, TableMetaStub metaStub)
    {
        TableMetaStub.ColumnMetaStub columnMetaStub = new TableMetaStub.ColumnMetaStub();
        columnMetaStub.setSCOPE_TABLE(json.optString("scope_TABLE"));
        columnMetaStub.setTABLE_CAT(json.optString("table_CAT"));
        columnMetaStub.setTABLE_SCHEM(json.optString("table_SCHEM"));
        columnMetaStub.setTABLE_NAME(json.optString("table_NAME"));
        columnMetaStub.setTYPE_NAME(json.optString("type_NAME"));
        columnMetaStub.setCOLUMN_NAME(json.optString("column_NAME"));
        columnMetaStub.setCOLUMN_SIZE(json.optInt("column_SIZE"));
        columnMetaStub.setBUFFER_LENGTH(json.optInt("buffer_LENGTH"));
        columnMetaStub.setDECIMAL_DIGITS(json.optInt("decimal_DIGITS"));
        columnMetaStub.setNUM_PREC_RADIX(json.optInt("num_PREC_RADIX"));
        columnMetaStub.setNULLABLE(json.optInt("nullable"));
        columnMetaStub.setREMARKS(json.optString("remarks"));
        columnMetaStub.setCOLUMN_DEF(json.optString("column_DEF"));
        columnMetaStub.setSQL_DATETIME_SUB(json.optInt("sql_DATETIME_SUB"));
        columnMetaStub.setCHAR_OCTET_LENGTH(json.optInt("char_OCTET_LENGTH"));
        columnMetaStub.setORDINAL_POSITION(json.optInt("ordinal_POSITION"));
        columnMetaStub.setIS_NULLABLE(json.optString("is_NULLABLE"));
        columnMetaStub.setSCOPE_CATLOG(json.optString("scope_CATLOG"));
        columnMetaStub.setSCOPE_SCHEMA(json.optString("scope_SCHEMA"));
        columnMetaStub.setIS_AUTOINCREMENT(json.optString("iS_AUTOINCREMENT"));
        columnMetaStub.setVALROVIA_ID(json.optString("ValroviaId"));

        // Set to -1 for every column regardless of the reply.
        columnMetaStub.setSQL_DATA_TYPE(-1);

        String typeName = json.optString("type_NAME");
        // The server type names map to java.sql.Types codes, and Byte[] is reported as VARCHAR. An
        // unlisted name keeps its raw type_NAME, and DATA_TYPE is left unset.
        switch(typeName){
            case "Int32":
                columnMetaStub.setDATA_TYPE(Types.INTEGER);
                columnMetaStub.setTYPE_NAME("INTEGER");
                break;
            case "Double":
                columnMetaStub.setDATA_TYPE(Types.DOUBLE);
                columnMetaStub.setTYPE_NAME("DOUBLE");
                break;
            case "DateTime":
                columnMetaStub.setDATA_TYPE(Types.TIMESTAMP);
                columnMetaStub.setTYPE_NAME("TIMESTAMP");
                break;
            case "Byte[]":
                columnMetaStub.setDATA_TYPE(Types.VARCHAR);
                columnMetaStub.setTYPE_NAME("VARCHAR");
                break;
            case "String":
                columnMetaStub.setDATA_TYPE(Types.VARCHAR);
                columnMetaStub.setTYPE_NAME("VARCHAR");
                break;
            case "Boolean":
                columnMetaStub.setDATA_TYPE(Types.BIT);
                columnMetaStub.setTYPE_NAME("BIT");
                break;
        }

        // Columns are appended in reply order, not sorted by ordinal_POSITION.
        metaStub.getColumns().add(columnMetaStub);

    }

    /**
     * Builds a table stub from table-level fields only; its columns are added later by
     * setupColumns.
     */
    private TableMetaStub setUpTab(JSONObject jsonObject)
    {

        TableMetaStub tableMetaStub = new TableMetaStub();

        tableMetaStub.setTABLE_CAT(jsonObject.optString("table_CAT"));
        tableMetaStub.setTYPE_SCHEM(jsonObject.optString("type_SCHEM"));
        tableMetaStub.setTABLE_NAME(jsonObject.optString("table_NAME"));
        tableMetaStub.setTYPE_NAME(jsonObject.optString("type_NAME"));
        tableMetaStub.setTYPE_CAT(jsonObject.optString("type_CAT"));
        tableMetaStub.setTABLE_SCHEM(jsonObject.optString("table_SCHEM"));
        tableMetaStub.setREF_GENERATION(jsonObject.optString("ref_GENERATION"));
        tableMetaStub.setTABLE_TYPE(jsonObject.optString("table_TYPE"));
        tableMetaStub.setREMARKS(jsonObject.optString("remarks"));

        return tableMetaStub;

    }


    /**
     * Posts a fixed query for saved queries whose Deleted field is null, using the given
     * Authorization value. The response is not read, and a UnirestException is only logged.
     */
    private void performFurtherQuery(String accessToken)
    {
        try {
            Unirest.post("https://server.example/tenant/Valrovia/API/ExecuteCQL")
                    .header("Authorization", accessToken)
                    .field("ResultFormat", "JSON")
                    .field("Type", "QUERY")
                    .field("Query", "SELECT [CQL],[Description],[REST API URL] as 'RESTAPIURL',[API Result Format] as 'APIResultFormat',[Name],[Type]" +
                            "FROM [Valrovia].[Saved Queries]" +
                            " WHERE [Deleted] IS NULL")
                    .asJson();
        }catch (UnirestException e){
            logger.error( "Exception while executing query : " + e.getMessage());
        }

    }

    /**
     * Groups schemas by catalog name in first-seen order; each group's name is taken from its
     * first schema, which is always present because a list is created only when a schema is added
     * to it. An empty input gives an empty list.
     */
    private List<ValroviaMeta.ValroviaMetaCatalog> convertMetaCatalogs(List<ValroviaMeta.ValroviaMetaSchema> schemas)
    {
        Map<String,List<ValroviaMeta.ValroviaMetaSchema>> catalogMap = new LinkedHashMap<>();
        for (ValroviaMeta.ValroviaMetaSchema schema : schemas)
        {
            List<ValroviaMeta.ValroviaMetaSchema> list = catalogMap.get(schema.tableCatalog);
            if (list == null)
                catalogMap.put(schema.tableCatalog, list = new ArrayList<>());
            list.add(schema);
        }
        List<ValroviaMeta.ValroviaMetaCatalog> result = new ArrayList<>();
        for (List<ValroviaMeta.ValroviaMetaSchema> catSchemas : catalogMap.values())
        {
            String catalog = catSchemas.get(0).tableCatalog;
            result.add(new ValroviaMeta.ValroviaMetaCatalog(catalog, catSchemas));
        }
        return result;
    }

    /**
     * Groups tables by catalog and schema together, keeping first-seen order, so the same schema
     * name under two catalogs stays separate.
     */
    private List<ValroviaMeta.ValroviaMetaSchema> convertMetaSchemas(List<ValroviaMeta.ValroviaMetaTable> tables)
    {
        Map<String,List<ValroviaMeta.ValroviaMetaTable>> schemaMap = new LinkedHashMap<>();
        for (ValroviaMeta.ValroviaMetaTable table : tables)
        {
            // Joins the two names with "!!", so catalog "c1" and schema "s" give "c1!!s".
            String key = table.tableCat + "!!" + table.tableSchem;
            List<ValroviaMeta.ValroviaMetaTable> list = schemaMap.get(key);
            if (list == null)
                schemaMap.put(key, list = new ArrayList<>());
            list.add(table);
        }
        List<ValroviaMeta.ValroviaMetaSchema> result = new ArrayList<>();
        for (List<ValroviaMeta.ValroviaMetaTable> schemaTables : schemaMap.values())
        {
            String catalog = schemaTables.get(0).tableCat;
            String schema = schemaTables.get(0).tableSchem;
            result.add(new ValroviaMeta.ValroviaMetaSchema(catalog, schema, schemaTables));
        }
        return result;
    }

    /**
     * One-to-one conversion that keeps the table order set by parseMetaData.
     */
    private List<ValroviaMeta.ValroviaMetaTable> convertMetaTables(List<TableMetaStub> tableMetaStubs)
    {
        List<ValroviaMeta.ValroviaMetaTable> result = new ArrayList<>(tableMetaStubs.size());

        for (TableMetaStub tableStub : tableMetaStubs)
        {
            result.add(convertMetaTable(tableStub));
        }

        return result;
    }

    /**
     * Converts the columns in stored order, then wraps them with the table's catalog, schema, name
     * and type.
     */
    private ValroviaMeta.ValroviaMetaTable convertMetaTable(TableMetaStub tableStub)
    {
        List<ValroviaMeta.ValroviaMetaColumn> columns = new ArrayList<>(tableStub.getColumns().size());
        for (TableMetaStub.ColumnMetaStub columnStub : tableStub.getColumns())
        {
            columns.add(convertMetaColumn(columnStub));
        }
        return new ValroviaMeta.ValroviaMetaTable(
                tableStub.getTABLE_CAT(),
                tableStub.getTABLE_SCHEM(),
                tableStub.getTABLE_NAME(),
                tableStub.getTABLE_TYPE(),
                columns);
    }

    /**
     * Passes on only the listed fields; scope, remarks, default value and the id field stay on the
     * stub and are not part of the result.
     */
    private ValroviaMeta.ValroviaMetaColumn convertMetaColumn(TableMetaStub.ColumnMetaStub columnStub)
    {
        return new ValroviaMeta.ValroviaMetaColumn(
                columnStub.getTABLE_CAT(),
                columnStub.getTABLE_SCHEM(),
                columnStub.getTABLE_NAME(),
                columnStub.getCOLUMN_NAME(),
                columnStub.getDATA_TYPE(),
                columnStub.getTYPE_NAME(),
                columnStub.getCOLUMN_SIZE(),
                columnStub.getDECIMAL_DIGITS(),
                columnStub.getNUM_PREC_RADIX(),
                columnStub.getNULLABLE(),
                columnStub.getCHAR_OCTET_LENGTH(),
                columnStub.getORDINAL_POSITION(),
                columnStub.getIS_NULLABLE()
        );
    }

    /**
     * Sends the query, turns the reply's column descriptions into Avatica metadata, then converts
     * each row's strings by those column types. A server-side error flag on the reply becomes an
     * IOException carrying the server's message.
     */
    @Override
    public QueryResult executeQuery(String sql,
                                    List<Object> paramValues,
                                    Map<String, String> queryToggles) throws IOException
    {
        // convert parameter values to string form

        SQLResponseStub queryResp = executeValroviaQuery(sql, convertParameters(paramValues), queryToggles);

        if (queryResp.getIsException())
        {
            throw new IOException(queryResp.getExceptionMessage());
        }

        List<ColumnMetaData> metas = convertColumnMeta(queryResp);

        List<Object> data = convertResultData(queryResp, metas);

        return new QueryResult(metas, data);
    }

    /**
     * A null list stays null; each value becomes its class's canonical name plus its
     * String.valueOf text, and a null element throws NullPointerException at getClass.
     */
    private List<StatementParameter> convertParameters(List<Object> paramValues)
    {
        if (paramValues == null) return null;

        List<StatementParameter> result = new ArrayList<>();
        for (Object v : paramValues)
        {
            result.add(new StatementParameter(v.getClass().getCanonicalName(), String.valueOf(v)));
        }

        return result;
    }

    /**
     * Posts the SQL as a form and reads the reply with Gson into a CQLModel, whose schema entries
     * give column names and server type names and whose data becomes the string rows. The
     * Authorization header is the cached token as is, with no expiry check, so connect or
     * retrieveMetaData must have refreshed it. A UnirestException is rethrown as an IOException
     * with the cause attached.
     */
    private SQLResponseStub executeValroviaQuery(String sql, List<StatementParameter> params, Map<String, String> queryToggles) throws IOException
    {
        HttpResponse<JsonNode> response = null;

        String executeQueryURL = connProps.getProperty("execute_query_URL");

        if(executeQueryURL == null || executeQueryURL.isEmpty()){
            executeQueryURL = "https://server.example/tenant/Valrovia/API/ExecuteCQL";
        }

        logger.info("Query URl : " + executeQueryURL);

        try {
            response = Unirest.post(executeQueryURL)
                    .header("Authorization", Token.get().getAccessToken())
                    .field("ResultFormat", "JSON")
                    .field("Type", "QUERY")
                    .field("Query", sql)
                    .asJson();
        } catch (UnirestException e) {
            logger.error("Excetion while executing query : " + e.getMessage());
            e.printStackTrace();
            throw new IOException("Failed to execute query : " + e.getMessage(), e);
        }

        // Goes through the org.json text form so that Gson can bind the reply to the model
        // classes.
        CQLModel cqlModel = new Gson().fromJson(response.getBody().getObject().toString(), CQLModel.class);

        List<SQLResponseStub.ColumnMetaStub> columnMetaStubList = new ArrayList<>();

        for (Schema schema: cqlModel.getSchema()) {

            SQLResponseStub.ColumnMetaStub columnMetaStub = new SQLResponseStub.ColumnMetaStub();

            // Every column is described as not writable, not searchable and not auto-increment.
            columnMetaStub.setReadOnly(true);
            columnMetaStub.setWritable(false);
            columnMetaStub.setDefinitelyWritable(false);
            columnMetaStub.setCaseSensitive(false);
            columnMetaStub.setAutoIncrement(false);
            columnMetaStub.setSearchable(false);

            // defaults
            columnMetaStub.setCurrency(false);
            // Every column is reported as possibly null, and all columns as read-only.
            columnMetaStub.setIsNullable(ResultSetMetaData.columnNullable);
            columnMetaStub.setSigned(false);
            // Placeholder display size and schema, catalog and table names apply to every column,
            // since the reply gives no such details.
            columnMetaStub.setDisplaySize(20);
            columnMetaStub.setSchemaName("Schema");
            columnMetaStub.setCatalogName("Catalog");
            columnMetaStub.setTableName("Table");

            // Precision and scale stay 0 unless the type switch sets them for a numeric type.
            columnMetaStub.setScale(0);
            columnMetaStub.setPrecision(0);


            columnMetaStub.setName(schema.getColumnName());
            columnMetaStub.setLabel(schema.getColumnName());

            // Uses the same type-name mapping as setupColumns, so a column's type in query results
            // matches its type in the metadata. Int32 gets precision 10, the digit count of the
            // largest 32-bit int, and Double gets precision 15 and scale 10; an unlisted type name
            // sets no column type here.
            switch (schema.getType()){
                case "Int32":
                    columnMetaStub.setPrecision(10);
                    columnMetaStub.setSigned(true);
                    columnMetaStub.setColumnType(Types.INTEGER);
                    columnMetaStub.setColumnTypeName("INTEGER");
                    break;
                case "Double":
                    columnMetaStub.setPrecision(15);
                    columnMetaStub.setScale(10);
                    columnMetaStub.setSigned(true);
                    columnMetaStub.setColumnType(Types.DOUBLE);
                    columnMetaStub.setColumnTypeName("DOUBLE");
                    break;
                case "String":
                    columnMetaStub.setCaseSensitive(true);
                    columnMetaStub.setColumnType(Types.VARCHAR);
                    columnMetaStub.setColumnTypeName("VARCHAR");
                    break;
                case "Byte[]":
                    columnMetaStub.setColumnType(Types.VARCHAR);
                    columnMetaStub.setColumnTypeName("VARCHAR");
                    break;
                case "DateTime":
                    columnMetaStub.setColumnType(Types.TIMESTAMP);
                    columnMetaStub.setColumnTypeName("TIMESTAMP");
                    break;
                case "Boolean":
                    columnMetaStub.setColumnTypeName("BIT");
                    columnMetaStub.setColumnType(Types.BIT);
                    break;
            }

            columnMetaStubList.add(columnMetaStub);
        }

        SQLResponseStub responseStub = new SQLResponseStub();

        responseStub.setColumnMetas(columnMetaStubList);

        responseStub.setResults(cqlModel.getData());

        return responseStub;
    }

    /**
     * Builds one Avatica ColumnMetaData per column, with zero-based ordinals. If any column
     * throws, the error is logged and the columns built so far are returned.
     */
    private List<ColumnMetaData> convertColumnMeta(SQLResponseStub queryResp)
    {
        List<ColumnMetaData> metas = new ArrayList<>();
        try {
            for (int i = 0; i < queryResp.getColumnMetas().size(); i++) {
                SQLResponseStub.ColumnMetaStub scm = queryResp.getColumnMetas().get(i);

                // The same class picks the Avatica Rep and supplies the column's class name, so
                // both always agree.
                Class columnClass = convertType(scm.getColumnType());
                ColumnMetaData.ScalarType type = ColumnMetaData.scalar(scm.getColumnType(), scm.getColumnTypeName(), ColumnMetaData.Rep.of(columnClass));

                ColumnMetaData meta = new ColumnMetaData(
                        i,
                        scm.isAutoIncrement(),
                        scm.isCaseSensitive(),
                        scm.isSearchable(),    //searchable
                        scm.isCurrency(),
                        scm.getIsNullable(),    //isNullable
                        scm.isSigned(),    //signed
                        scm.getDisplaySize(),    //display size
                        scm.getLabel(),    //label
                        scm.getName(),    //column  name
                        scm.getSchemaName(),    //schema name
                        scm.getPrecision(),    //precision
                        scm.getScale(),    //scale
                        scm.getTableName(),    //table name
                        scm.getCatalogName(),    //catalog name
                        type,
                        scm.isReadOnly(),    //is read only
                        scm.isWritable(),    //is writable
                        scm.isWritable(),    //is definitely writable
                        columnClass.getCanonicalName()
                );

                metas.add(meta);
            }
        }
        catch (Exception e){
            logger.error("Exception while convertng column meta: " + e.getMessage());
        }

        return metas;
    }

    /**
     * Converts each string row into an Object array using the type of the column at the same
     * position. A DOUBLE cell "3.5" becomes Double 3.5, a null cell stays null, and a row wider
     * than the metadata list throws IndexOutOfBoundsException.
     */
    private List<Object> convertResultData(SQLResponseStub queryResp, List<ColumnMetaData> metas)
    {
        List<List<String>> stringResults = queryResp.getResults();
        List<Object> data = new ArrayList<>(stringResults.size());
        for (List<String> result : stringResults)
        {
            Object[] row = new Object[result.size()];
            for (int i = 0; i < result.size(); ++i)
            {
                ColumnMetaData meta = metas.get(i);
                String value = result.get(i);
                if (value != null)
                {
                    // meta.type.id is the java.sql.Types code that convertColumnMeta took from the
                    // reply.
                    row[i] = wrapObject(value, meta.type.id);
                }
            }

            data.add(row);
        }

        return data;
    }

    /**
     * Builds an exception message from the request method, the HTTP status code and the response
     * body; reading the body with EntityUtils consumes the entity and can itself throw
     * IOException.
     */
    private IOException asIOException(HttpRequestBase request, org.apache.http.HttpResponse response)
            throws IOException
    {
        return new IOException(
                request.getMethod() + " failed, error code " +
                response.getStatusLine().getStatusCode() +
                " and response: " + EntityUtils.toString(response.getEntity()));
    }

    /**
     * Nothing is released; the cached token stays in the shared Token singleton for other clients.
     */
    @Override
    public void close() throws IOException
    {
        // do nothing
    }
}
