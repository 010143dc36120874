/*
 * Carries one table's description and its columns. Its fields are named exactly as the result
 * columns of DatabaseMetaData.getTables and getColumns, with upper case and underscores included.
 * The table's own values are set one at a time. Columns are added through the list that getColumns
 * returns, since that list is final and has no setter. Several fields, such as REMARKS and the
 * type and scope fields, can be set but have no getter here.
 */
package org.valrovia.jdbc.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One table of the server's metadata, under the JDBC column names, with its columns.
 */
public class TableMetaStub {
    /**
     * Catalog, schema and name together locate the table.
     */
    private String TABLE_CAT;
    private String TABLE_SCHEM;
    private String TABLE_NAME;
    /**
     * Free text such as "TABLE" or "VIEW" in a getTables result; nothing here restricts its value.
     */
    private String TABLE_TYPE;
    private String REMARKS;
    private String TYPE_CAT;
    private String TYPE_SCHEM;
    private String TYPE_NAME;
    private String REF_GENERATION;

    public String getTABLE_CAT() {
        return TABLE_CAT;
    }

    public void setTABLE_CAT(String TABLE_CAT) {
        this.TABLE_CAT = TABLE_CAT;
    }

    public String getTABLE_SCHEM() {
        return TABLE_SCHEM;
    }

    public void setTABLE_SCHEM(String TABLE_SCHEM) {
        this.TABLE_SCHEM = TABLE_SCHEM;
    }

    public String getTABLE_NAME() {
        return TABLE_NAME;
    }

    public void setTABLE_NAME(String TABLE_NAME) {
        this.TABLE_NAME = TABLE_NAME;
    }

    public String getTABLE_TYPE() {
        return TABLE_TYPE;
    }

    public void setTABLE_TYPE(String TABLE_TYPE) {
        this.TABLE_TYPE = TABLE_TYPE;
    }

    public void setREMARKS(String REMARKS) {
        this.REMARKS = REMARKS;
    }

    public void setTYPE_CAT(String TYPE_CAT) {
        this.TYPE_CAT = TYPE_CAT;
    }

    public void setTYPE_SCHEM(String TYPE_SCHEM) {
        this.TYPE_SCHEM = TYPE_SCHEM;
    }

    public void setTYPE_NAME(String TYPE_NAME) {
        this.TYPE_NAME = TYPE_NAME;
    }

    public void setREF_GENERATION(String REF_GENERATION) {
        this.REF_GENERATION = REF_GENERATION;
    }

    /**
     * Final and created empty with the object, so it is never null; getColumns returns this same
     * list, and callers fill it through that getter.
     */
    private final List<ColumnMetaStub> columns = new ArrayList<>();

    public List<ColumnMetaStub> getColumns() {
        return columns;
    }

    /**
     * One column of a table of the server's metadata, under the JDBC column names.
     */
    public static class ColumnMetaStub {
        /**
         * Repeats the owning table's catalog, schema and name so that each column stands on its
         * own as a row of a getColumns result.
         */
        private String TABLE_CAT;
        private String TABLE_SCHEM;
        private String TABLE_NAME;
        private String COLUMN_NAME;
        /**
         * In a getColumns result this is a java.sql.Types code, with TYPE_NAME as its
         * data-source-specific name.
         */
        private int DATA_TYPE;
        private String TYPE_NAME;
        /**
         * int fields default to 0, so a size that was never set reads as 0 and looks the same as a
         * real 0; ValroviaMetaColumn, by contrast, takes columnSize as an Integer that may be
         * null.
         */
        private int COLUMN_SIZE;
        private int BUFFER_LENGTH;
        private int DECIMAL_DIGITS;
        private int NUM_PREC_RADIX;
        /**
         * The int form of nullability, as in getColumns' NULLABLE; IS_NULLABLE below holds the
         * same fact as text.
         */
        private int NULLABLE;
        private String REMARKS;
        private String COLUMN_DEF;
        private int SQL_DATA_TYPE;
        private int SQL_DATETIME_SUB;
        private int CHAR_OCTET_LENGTH;
        /**
         * Ordinal positions in a getColumns result count from 1.
         */
        private int ORDINAL_POSITION;
        private String IS_NULLABLE;
        private String SCOPE_CATLOG;
        private String SCOPE_SCHEMA;
        private String SCOPE_TABLE;
        private String IS_AUTOINCREMENT;
        private String VALROVIA_ID;

        public String getTABLE_CAT() {
            return TABLE_CAT;
        }

        public void setTABLE_CAT(String TABLE_CAT) {
            this.TABLE_CAT = TABLE_CAT;
        }

        public String getTABLE_SCHEM() {
            return TABLE_SCHEM;
        }

        public void setTABLE_SCHEM(String TABLE_SCHEM) {
            this.TABLE_SCHEM = TABLE_SCHEM;
        }

        public String getTABLE_NAME() {
            return TABLE_NAME;
        }

        public void setTABLE_NAME(String TABLE_NAME) {
            this.TABLE_NAME = TABLE_NAME;
        }

        public String getCOLUMN_NAME() {
            return COLUMN_NAME;
        }

        public void setCOLUMN_NAME(String COLUMN_NAME) {
            this.COLUMN_NAME = COLUMN_NAME;
        }

        public int getDATA_TYPE() {
            return DATA_TYPE;
        }

        public void setDATA_TYPE(int DATA_TYPE) {
            this.DATA_TYPE = DATA_TYPE;
        }

        public String getTYPE_NAME() {
            return TYPE_NAME;
        }

        public void setTYPE_NAME(String TYPE_NAME) {
            this.TYPE_NAME = TYPE_NAME;
        }

        public int getCOLUMN_SIZE() {
            return COLUMN_SIZE;
        }

        public void setCOLUMN_SIZE(int COLUMN_SIZE) {
            this.COLUMN_SIZE = COLUMN_SIZE;
        }

        public void setBUFFER_LENGTH(int BUFFER_LENGTH) {
            this.BUFFER_LENGTH = BUFFER_LENGTH;
        }

        public int getDECIMAL_DIGITS() {
            return DECIMAL_DIGITS;
        }

        public void setDECIMAL_DIGITS(int DECIMAL_DIGITS) {
            this.DECIMAL_DIGITS = DECIMAL_DIGITS;
        }

        public int getNUM_PREC_RADIX() {
            return NUM_PREC_RADIX;
        }

        public void setNUM_PREC_RADIX(int NUM_PREC_RADIX) {
            this.NUM_PREC_RADIX = NUM_PREC_RADIX;
        }

        public int getNULLABLE() {
            return NULLABLE;
        }

        public void setNULLABLE(int NULLABLE) {
            this.NULLABLE = NULLABLE;
        }

        public void setREMARKS(String REMARKS) {
            this.REMARKS = REMARKS;
        }

        public void setCOLUMN_DEF(String COLUMN_DEF) {
            this.COLUMN_DEF = COLUMN_DEF;
        }

        public void setSQL_DATA_TYPE(int SQL_DATA_TYPE) {
            this.SQL_DATA_TYPE = SQL_DATA_TYPE;
        }

        public void setSQL_DATETIME_SUB(int SQL_DATETIME_SUB) {
            this.SQL_DATETIME_SUB = SQL_DATETIME_SUB;
        }

        public int getCHAR_OCTET_LENGTH() {
            return CHAR_OCTET_LENGTH;
        }

        public void setCHAR_OCTET_LENGTH(int CHAR_OCTET_LENGTH) {
            this.CHAR_OCTET_LENGTH = CHAR_OCTET_LENGTH;
        }

        public int getORDINAL_POSITION() {
            return ORDINAL_POSITION;
        }

        public void setORDINAL_POSITION(int ORDINAL_POSITION) {
            this.ORDINAL_POSITION = ORDINAL_POSITION;
        }

        public String getIS_NULLABLE() {
            return IS_NULLABLE;
        }

        public void setIS_NULLABLE(String IS_NULLABLE) {
            this.IS_NULLABLE = IS_NULLABLE;
        }

        public void setSCOPE_CATLOG(String SCOPE_CATLOG) {
            this.SCOPE_CATLOG = SCOPE_CATLOG;
        }

        public void setSCOPE_SCHEMA(String SCOPE_SCHEMA) {
            this.SCOPE_SCHEMA = SCOPE_SCHEMA;
        }

        public void setSCOPE_TABLE(String SCOPE_TABLE) {
            this.SCOPE_TABLE = SCOPE_TABLE;
        }

        public void setIS_AUTOINCREMENT(String IS_AUTOINCREMENT) {
            this.IS_AUTOINCREMENT = IS_AUTOINCREMENT;
        }

        public void setVALROVIA_ID(String VALROVIA_ID) {
            this.VALROVIA_ID = VALROVIA_ID;
        }
    }
}
