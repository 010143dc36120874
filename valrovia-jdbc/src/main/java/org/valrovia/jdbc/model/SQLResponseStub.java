/*
 * Holds a query's answer as plain fields: a list of column descriptions, the rows as lists of cell
 * strings, and a flag and message for a failure. The nested ColumnMetaStub mirrors, property for
 * property, what java.sql.ResultSetMetaData reports about a column, from the read-only, writable
 * and searchable flags to label, name and owning schema, catalog and table. isException and
 * exceptionMessage have getters but no setters in this class, so they stay false and null unless
 * their fields are written directly.
 */
package org.valrovia.jdbc.model;

import java.util.List;

/**
 * A query's answer as the client hands it on: the columns' metadata and the rows of cells as text.
 */
public class SQLResponseStub {
    /**
     * One entry per column of the answer.
     */
    private List<ColumnMetaStub> columnMetas;
    /**
     * One inner list per row; every cell is a String, whatever the column's type, so typed values
     * have to be parsed from the text.
     */
    private List<List<String>> results;
    /**
     * Defaults to false, so an answer that never sets it counts as a success.
     */
    private boolean isException;
    private String exceptionMessage;

    public List<ColumnMetaStub> getColumnMetas() {
        return columnMetas;
    }

    public void setColumnMetas(List<ColumnMetaStub> columnMetas) {
        this.columnMetas = columnMetas;
    }

    public List<List<String>> getResults() {
        return results;
    }

    public void setResults(List<List<String>> results) {
        this.results = results;
    }

    /**
     * Named getIsException rather than isException; JavaBeans introspection therefore sees a
     * property called isException.
     */
    public boolean getIsException() {
        return isException;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    /**
     * One column of a query's answer, with the JDBC type that its cells are read as.
     */
    public static class ColumnMetaStub {
        private boolean readOnly;
        private boolean writable;
        private boolean definitelyWritable;
        private boolean caseSensitive;
        private boolean autoIncrement;
        private boolean searchable;
        private boolean currency;
        private boolean signed;
        /**
         * An int, as ResultSetMetaData.isNullable reports nullability, not a boolean.
         */
        private int isNullable;
        /**
         * Zero until set, like precision and scale below.
         */
        private int displaySize;
        private int precision;
        private int scale;
        /**
         * The column's JDBC type code; columnTypeName carries the matching type name.
         */
        private int columnType;
        private String columnTypeName;
        /**
         * label is the title a result shows and name is the underlying column name; the two differ
         * when a query gives the column an alias.
         */
        private String label;
        private String name;
        private String schemaName;
        private String catalogName;
        /**
         * The table the column was read from, alongside schemaName and catalogName.
         */
        private String tableName;

        public boolean isReadOnly() {
            return readOnly;
        }

        public void setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
        }

        public boolean isWritable() {
            return writable;
        }

        public void setWritable(boolean writable) {
            this.writable = writable;
        }

        public void setDefinitelyWritable(boolean definitelyWritable) {
            this.definitelyWritable = definitelyWritable;
        }

        public boolean isCaseSensitive() {
            return caseSensitive;
        }

        public void setCaseSensitive(boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
        }

        public boolean isAutoIncrement() {
            return autoIncrement;
        }

        public void setAutoIncrement(boolean autoIncrement) {
            this.autoIncrement = autoIncrement;
        }

        public boolean isSearchable() {
            return searchable;
        }

        public void setSearchable(boolean searchable) {
            this.searchable = searchable;
        }

        public boolean isCurrency() {
            return currency;
        }

        public void setCurrency(boolean currency) {
            this.currency = currency;
        }

        public boolean isSigned() {
            return signed;
        }

        public void setSigned(boolean signed) {
            this.signed = signed;
        }

        public int getIsNullable() {
            return isNullable;
        }

        public void setIsNullable(int isNullable) {
            this.isNullable = isNullable;
        }

        public int getDisplaySize() {
            return displaySize;
        }

        public void setDisplaySize(int displaySize) {
            this.displaySize = displaySize;
        }

        public int getPrecision() {
            return precision;
        }

        public void setPrecision(int precision) {
            this.precision = precision;
        }

        public int getScale() {
            return scale;
        }

        public void setScale(int scale) {
            this.scale = scale;
        }

        public int getColumnType() {
            return columnType;
        }

        public void setColumnType(int columnType) {
            this.columnType = columnType;
        }

        public String getColumnTypeName() {
            return columnTypeName;
        }

        public void setColumnTypeName(String columnTypeName) {
            this.columnTypeName = columnTypeName;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSchemaName() {
            return schemaName;
        }

        public void setSchemaName(String schemaName) {
            this.schemaName = schemaName;
        }

        public String getCatalogName() {
            return catalogName;
        }

        public void setCatalogName(String catalogName) {
            this.catalogName = catalogName;
        }

        public String getTableName() {
            return tableName;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }
    }
}
