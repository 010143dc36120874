package org.valrovia.jdbc.client;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.calcite.avatica.ColumnMetaData;
import org.valrovia.jdbc.meta.ValroviaMeta;

/**
 * The calls that a connection makes to the remote server.
 */
public interface IRemoteClient {
    void connect() throws IOException;

    ValroviaMeta.ValroviaMetaProject retrieveMetaData(String project) throws IOException;

    QueryResult executeQuery(String sql, List<Object> paramValues, Map<String, String> queryToggles) throws IOException;

    void close() throws IOException;

    /**
     * The columns of a query's answer and its rows, each row an Object[] in column order.
     */
    class QueryResult {
        public final List<ColumnMetaData> columnMeta;
        public final List<Object> results;

        public QueryResult(List<ColumnMetaData> columnMeta, List<Object> results) {
            this.columnMeta = columnMeta;
            this.results = results;
        }
    }
}
