/*
 * Serves JDBC metadata calls by walking an in-memory tree that the connection's getMetaProject
 * returns, going from project to catalogs, schemas, tables and columns. It sends queries, with
 * their bound values, to the connection's remote client. Each metadata call narrows the tree one
 * level at a time: catalogs by exact name, then schemas, tables and columns by JDBC search
 * pattern. The matching items become a result set by reflection on the Avatica metadata class. A
 * query's rows all arrive in one frame marked done, so fetch has nothing more to give. Batches
 * throw UnsupportedOperationException, and commit, rollback and closeStatement do nothing.
 */
package org.valrovia.jdbc.meta;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.calcite.avatica.ColumnMetaData;
import org.apache.calcite.avatica.MetaImpl;
import org.apache.calcite.avatica.QueryState;
import org.apache.calcite.avatica.remote.TypedValue;
import org.valrovia.jdbc.client.IRemoteClient;
import org.valrovia.jdbc.connection.ValroviaConnection;

/**
 * Answers metadata from the connection's project, as the server described it on connecting, and
 * runs queries through the connection's remote client. Nothing is written: the server is read-only.
 */
public class ValroviaMeta extends MetaImpl {

    public ValroviaMeta(ValroviaConnection connection) {
        super(connection);
    }

    /**
     * The constructor accepts only a ValroviaConnection and hands it to MetaImpl, which is what
     * this cast relies on.
     */
    private ValroviaConnection connection() {
        return (ValroviaConnection) connection;
    }

    @Override
    public MetaResultSet getCatalogs(ConnectionHandle ch) {
        // A null catalog keeps every catalog of the project.
        return createResultSet(MetaCatalog.class, catalogs(null));
    }

    @Override
    public MetaResultSet getSchemas(ConnectionHandle ch, String catalog, Pat schemaPattern) {
        return createResultSet(MetaSchema.class, schemas(catalog, schemaPattern));
    }

    @Override
    public MetaResultSet getTables(ConnectionHandle ch, String catalog, Pat schemaPattern,
                                   Pat tableNamePattern, List<String> typeList) {
        List<ValroviaMetaTable> tables = new ArrayList<>();
        for (ValroviaMetaTable table : tables(catalog, schemaPattern, tableNamePattern)) {
            // A null typeList keeps every type; otherwise tableType must equal an entry exactly,
            // so a list holding only "TABLE" drops a table whose type is "VIEW".
            if (typeList == null || typeList.contains(table.tableType)) {
                tables.add(table);
            }
        }
        // MetaTable.class, not ValroviaMetaTable, decides the result's columns, so the extra
        // columns list never shows up as a column.
        return createResultSet(MetaTable.class, tables);
    }

    @Override
    public MetaResultSet getColumns(ConnectionHandle ch, String catalog, Pat schemaPattern,
                                    Pat tableNamePattern, Pat columnNamePattern) {
        List<ValroviaMetaColumn> columns = new ArrayList<>();
        // Columns are taken only from tables that already passed the catalog, schema and
        // table-name filters, so all four filters apply.
        for (ValroviaMetaTable table : tables(catalog, schemaPattern, tableNamePattern)) {
            for (ValroviaMetaColumn column : table.columns) {
                if (matches(columnNamePattern, column.columnName)) {
                    columns.add(column);
                }
            }
        }
        return createResultSet(MetaColumn.class, columns);
    }

    private List<ValroviaMetaCatalog> catalogs(String catalog) {
        List<ValroviaMetaCatalog> catalogs = new ArrayList<>();
        for (ValroviaMetaCatalog metaCatalog : connection().getMetaProject().catalogs) {
            // The catalog is compared with equals, not as a pattern, so case and every character
            // must match.
            if (catalog == null || catalog.equals(metaCatalog.tableCat)) {
                catalogs.add(metaCatalog);
            }
        }
        return catalogs;
    }

    private List<ValroviaMetaSchema> schemas(String catalog, Pat schemaPattern) {
        List<ValroviaMetaSchema> schemas = new ArrayList<>();
        // Schemas are only searched under catalogs that passed the catalog filter; a schema's own
        // tableCatalog is not checked.
        for (ValroviaMetaCatalog metaCatalog : catalogs(catalog)) {
            for (ValroviaMetaSchema schema : metaCatalog.schemas) {
                if (matches(schemaPattern, schema.tableSchem)) {
                    schemas.add(schema);
                }
            }
        }
        return schemas;
    }

    private List<ValroviaMetaTable> tables(String catalog, Pat schemaPattern, Pat tableNamePattern) {
        List<ValroviaMetaTable> tables = new ArrayList<>();
        for (ValroviaMetaSchema schema : schemas(catalog, schemaPattern)) {
            for (ValroviaMetaTable table : schema.tables) {
                if (matches(tableNamePattern, table.tableName)) {
                    tables.add(table);
                }
            }
        }
        return tables;
    }

    /**
     * A JDBC search pattern: '%' stands for any text, '_' for any one character; null for all.
     */
    private static boolean matches(Pat pattern, String name) {
        // Quotes the whole pattern as literal text, then breaks the quote at each wildcard:
        // "Elem_nts" becomes \QElem\E.\Qnts\E, which String.matches tests against the whole name,
        // so it matches "Elements" but not "Elementsx". A null Pat, or one whose text is null,
        // matches every name.
        return pattern == null || pattern.s == null
                || name.matches(Pattern.quote(pattern.s).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
    }

    /**
     * A result set with a column for each public field of the MetaImpl class, a row for each item.
     */
    private MetaResultSet createResultSet(Class<?> clazz, List<?> items) {
        // Static fields are skipped so that only per-item values become columns. The record cursor
        // then reads these fields by reflection from each item, which also works for subclass
        // instances because clazz is their base class.
        List<Field> fields = new ArrayList<>();
        List<String> fieldNames = new ArrayList<>();
        for (Field field : clazz.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
                fieldNames.add(field.getName());
            }
        }
        // Offset 0 with done set to true puts every item in the first frame, so no fetch is
        // needed.
        return createResultSet(Collections.emptyMap(), fieldMetaData(clazz).columns,
                CursorFactory.record(clazz, fields, fieldNames),
                Frame.create(0, true, new ArrayList<Object>(items)));
    }

    @Override
    public StatementHandle prepare(ConnectionHandle ch, String sql, long maxRowCount) {
        StatementHandle handle = createStatement(ch);
        // The columns are unknown until the server answers, so the signature starts with none and
        // declares no parameters; execute later reads the SQL back from it.
        handle.signature = signature(sql, Collections.emptyList());
        return handle;
    }

    @Override
    @SuppressWarnings("deprecation")
    public ExecuteResult prepareAndExecute(StatementHandle h, String sql, long maxRowCount,
                                           PrepareCallback callback) {
        // Neither overload limits rows by maxRowCount; -1 is passed as the first-frame size.
        return prepareAndExecute(h, sql, maxRowCount, -1, callback);
    }

    @Override
    public ExecuteResult prepareAndExecute(StatementHandle h, String sql, long maxRowCount,
                                           int maxRowsInFirstFrame, PrepareCallback callback) {
        MetaResultSet resultSet = executeQuery(h, sql, Collections.emptyList());
        try {
            // Clearing and assigning happen under the callback's monitor, so anyone else who locks
            // that monitor sees the reset and the new signature and frame as one step. An update
            // count of -1 marks the answer as a result set.
            synchronized (callback.getMonitor()) {
                callback.clear();
                callback.assign(resultSet.signature, resultSet.firstFrame, -1);
            }
            callback.execute();
        } catch (SQLException e) {
            // The overridden method declares no checked exceptions, so the callback's SQLException
            // travels unchecked.
            throw new RuntimeException(e);
        }
        return new ExecuteResult(Collections.singletonList(resultSet));
    }

    @Override
    @SuppressWarnings("deprecation")
    public ExecuteResult execute(StatementHandle h, List<TypedValue> parameterValues, long maxRowCount) {
        // The literal -1 is an int, so this resolves to the int overload below instead of calling
        // itself; maxRowCount is dropped.
        return execute(h, parameterValues, -1);
    }

    @Override
    public ExecuteResult execute(StatementHandle h, List<TypedValue> parameterValues, int maxRowsInFirstFrame) {
        // Each bound value is converted to its plain Java form in order, so the list keeps the
        // positions of the statement's parameters.
        List<Object> values = new ArrayList<>();
        for (TypedValue value : parameterValues) {
            values.add(value.toLocal());
        }
        // Depends on prepare having set h.signature; its SQL is sent again on every execution.
        return new ExecuteResult(Collections.singletonList(executeQuery(h, h.signature.sql, values)));
    }

    /**
     * Runs the query on the server; every row comes back in the first frame.
     */
    private MetaResultSet executeQuery(StatementHandle h, String sql, List<Object> paramValues) {
        IRemoteClient.QueryResult result;
        try {
            result = connection().getRemoteClient().executeQuery(sql, paramValues, Collections.emptyMap());
        } catch (IOException e) {
            // The IOException is kept as the cause, and its message is reused, so a caller can
            // find the original failure by following the cause chain.
            throw new RuntimeException(e.getMessage(), e);
        }
        // The columns come from the server's answer, and the frame is marked done, which is why
        // fetch can return Frame.EMPTY.
        return MetaResultSet.create(h.connectionId, h.id, false, signature(sql, result.columnMeta),
                Frame.create(0, true, result.results));
    }

    private static Signature signature(String sql, List<ColumnMetaData> columns) {
        // Every statement is described as a SELECT with no declared parameters, whose rows are
        // read by position under CursorFactory.ARRAY.
        return new Signature(columns, sql, Collections.emptyList(), Collections.emptyMap(),
                CursorFactory.ARRAY, StatementType.SELECT);
    }

    @Override
    public Frame fetch(StatementHandle h, long offset, int fetchMaxRowCount) {
        // The first frame already holds every row.
        return Frame.EMPTY;
    }

    @Override
    public ExecuteBatchResult prepareAndExecuteBatch(StatementHandle h, List<String> sqlCommands) {
        throw new UnsupportedOperationException("Valrovia is read-only");
    }

    @Override
    public ExecuteBatchResult executeBatch(StatementHandle h, List<List<TypedValue>> parameterValues) {
        throw new UnsupportedOperationException("Valrovia is read-only");
    }

    /**
     * Nothing is kept per statement, so there is nothing to release.
     */
    @Override
    public void closeStatement(StatementHandle h) {
    }

    @Override
    public boolean syncResults(StatementHandle sh, QueryState state, long offset) {
        // Returns false because the first frame already delivered every row.
        return false;
    }

    @Override
    public void commit(ConnectionHandle ch) {
    }

    @Override
    public void rollback(ConnectionHandle ch) {
    }

    /**
     * The project that a connection reads: its catalogs, their schemas, tables and columns.
     */
    public static class ValroviaMetaProject {
        /**
         * The root of the tree that catalogs() walks; the constructor stores the list as given.
         */
        public final String projectName;
        public final List<ValroviaMetaCatalog> catalogs;

        public ValroviaMetaProject(String projectName, List<ValroviaMetaCatalog> catalogs) {
            this.projectName = projectName;
            this.catalogs = catalogs;
        }
    }

    public static class ValroviaMetaCatalog extends MetaCatalog {
        /**
         * This list is the only route to schemas: schemas() reaches them through a catalog that
         * passed the filter.
         */
        public final List<ValroviaMetaSchema> schemas;

        public ValroviaMetaCatalog(String tableCatalog, List<ValroviaMetaSchema> schemas) {
            super(tableCatalog);
            this.schemas = schemas;
        }
    }

    public static class ValroviaMetaSchema extends MetaSchema {
        /**
         * Walked by tables() once this schema has passed the schema pattern.
         */
        public final List<ValroviaMetaTable> tables;

        public ValroviaMetaSchema(String tableCatalog, String tableSchem, List<ValroviaMetaTable> tables) {
            super(tableCatalog, tableSchem);
            this.tables = tables;
        }
    }

    public static class ValroviaMetaTable extends MetaTable {
        /**
         * Walked by getColumns; it is not a column of the getTables result because that result is
         * built from MetaTable.class.
         */
        public final List<ValroviaMetaColumn> columns;

        public ValroviaMetaTable(String tableCat, String tableSchem, String tableName, String tableType,
                                 List<ValroviaMetaColumn> columns) {
            super(tableCat, tableSchem, tableName, tableType);
            this.columns = columns;
        }
    }

    public static class ValroviaMetaColumn extends MetaColumn {
        /**
         * Adds nothing to MetaColumn; the four Integer parameters may be null, whereas the int
         * ones cannot.
         */
        public ValroviaMetaColumn(String tableCat, String tableSchem, String tableName, String columnName,
                                  int dataType, String typeName, Integer columnSize, Integer decimalDigits,
                                  Integer numPrecRadix, int nullable, Integer charOctetLength,
                                  int ordinalPosition, String isNullable) {
            super(tableCat, tableSchem, tableName, columnName, dataType, typeName, columnSize,
                    decimalDigits, numPrecRadix, nullable, charOctetLength, ordinalPosition,
                    isNullable);
        }
    }
}
