/*
 * Stores one SQL statement record as three fields with getters and setters, and gives it
 * value-style equality. The setters keep whatever they are given; nothing here normalizes the
 * statement text.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.SQLStatementType;

/**
 * One SQL statement run by a transaction: the (normalized) statement, its kind and how long it took.
 */
public class SQLStatementDetails implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String sqlStatement;
    private SQLStatementType statementType;
    /**
     * Execution time as a raw long whose unit this class does not fix; a new instance holds 0.
     */
    private long executionTime;

    public SQLStatementDetails() {
    }

    public String getSqlStatement() {
        return sqlStatement;
    }

    public void setSqlStatement(String sqlStatement) {
        this.sqlStatement = sqlStatement;
    }

    public SQLStatementType getStatementType() {
        return statementType;
    }

    public void setStatementType(SQLStatementType statementType) {
        this.statementType = statementType;
    }

    public long getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(long executionTime) {
        this.executionTime = executionTime;
    }

    /**
     * Equal only for the exact same runtime class with equal statement text, equal statement type
     * and the same execution time. Two runs of one statement with different timings are therefore
     * unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        SQLStatementDetails that = (SQLStatementDetails) o;
        return java.util.Objects.equals(sqlStatement, that.sqlStatement)
                && java.util.Objects.equals(statementType, that.statementType)
                && executionTime == that.executionTime;
    }

    /**
     * Mixes the three fields in the same order as equals. Objects.hashCode boxes executionTime,
     * giving Long.hashCode, and maps a null statement or type to 0.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(sqlStatement);
        result = 31 * result + java.util.Objects.hashCode(statementType);
        result = 31 * result + java.util.Objects.hashCode(executionTime);
        return result;
    }

    @Override
    public String toString() {
        return "SQLStatementDetails{" + "sqlStatement=" + sqlStatement + ", statementType=" + statementType + ", executionTime=" + executionTime + "}";
    }
}
