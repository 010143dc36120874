package org.valrovia.jdbc.model;

import java.util.List;

/**
 * The body of an ExecuteCQL answer, as Gson reads it: the columns and the rows of cells as text.
 */
public class CQLModel {
    private List<Schema> schema;
    private List<List<String>> data;

    public List<Schema> getSchema() {
        return schema;
    }

    public List<List<String>> getData() {
        return data;
    }
}
