package org.valrovia.jdbc.json;

/**
 * Json bean class of a query request; PreparedQueryRequest adds the bound parameters.
 */
public class QueryRequest {
}
