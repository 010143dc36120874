package org.valrovia.jdbc.json;

import java.util.List;

import org.valrovia.jdbc.model.StatementParameter;

/**
 * Json bean class that issues as a prepared query request.
 */
public class PreparedQueryRequest extends QueryRequest {

    /**
     * Bound values for the query's parameters; null until setParams is called.
     */
    private List<StatementParameter> params;

    public List<StatementParameter> getParams() {
        return params;
    }

    public void setParams(List<StatementParameter> params) {
        this.params = params;
    }
}
