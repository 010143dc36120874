package org.valrovia.jdbc.model;

/**
 * A bound value of a prepared query: the value's class name and its text.
 */
public class StatementParameter {
    private final String className;
    private final String value;

    public StatementParameter(String className, String value) {
        this.className = className;
        this.value = value;
    }
}
