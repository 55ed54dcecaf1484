/*
 * Value holder for one captured SQL execution: the raw SQL text, the time taken, the bind
 * variables keyed by Integer position, and whether the SQL came from a prepared statement.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.Map;

public class RawSQLData {

    private String rawSQL;
    private int timeTaken;
    private Map<Integer, Object> bindVariables;
    // set to true if it was a SQL from a prepared statement
    private boolean preparedStatementFlag;

    /**
     * The map is stored by reference, so later changes the caller makes to it show in this object;
     * preparedStatementFlag stays false with this constructor.
     */
    public RawSQLData(String rawSQL, Map<Integer, Object> bindVariables, int timeTaken) {
        this.rawSQL = rawSQL;
        this.bindVariables = bindVariables;
        this.timeTaken = timeTaken;
    }

    public RawSQLData(String sql, Map<Integer, Object> bindVariables, int timeTaken, boolean preparedStatementFlag) {
        this(sql, bindVariables, timeTaken);
        this.preparedStatementFlag = preparedStatementFlag;
    }

    public String getRawSQL() {
        return rawSQL;
    }

    public int getTimeTaken() {
        return timeTaken;
    }

    public Map<Integer, Object> getBindVariables() {
        return bindVariables;
    }

    @Override
    public String toString() {
        // Map contents appear through the map's own toString.
        return "sql [" + rawSQL + "]Time taken [" + timeTaken + "] bind variables..." + bindVariables;
    }

    public boolean isPreparedStatement() {
        return preparedStatementFlag;
    }

    public void setPreparedStatement(boolean preparedStatement) {
        this.preparedStatementFlag = preparedStatement;
    }
}
