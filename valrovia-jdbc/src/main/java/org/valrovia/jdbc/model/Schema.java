package org.valrovia.jdbc.model;

/**
 * One column of an ExecuteCQL answer: its name and the server's type name.
 */
public class Schema {
    private String columnName;
    private String type;

    public String getColumnName() {
        return columnName;
    }

    public String getType() {
        return type;
    }
}
