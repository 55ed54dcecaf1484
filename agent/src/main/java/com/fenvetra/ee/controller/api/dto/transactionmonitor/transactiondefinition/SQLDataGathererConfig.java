/*
 * A data gatherer config for SQL statements. It holds the query text, an optional match, a
 * statement type to exclude, a list of gatherer configs and a list of backend call info ids. Every
 * field is a plain reference with no checks and no copying. equals() and hashCode() cover all five
 * fields, comparing arrays by content, but leave out anything held in ADataGathererConfig.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.constants.SQLStatementType;

/**
 * Collects parameters of matching SQL statements: the statement, an optional match on the normalized statement, a statement kind to leave out, and the gatherers of the parameters.
 */
public class SQLDataGathererConfig extends ADataGathererConfig {

    private static final long serialVersionUID = 1L;

    private String sqlQuery;
    /**
     * Null means no match is configured on the statement.
     */
    private StringMatch match;
    /**
     * Null means no statement type is excluded.
     */
    private SQLStatementType excludeType;
    private MethodInvocationDataGathererConfig[] methodDataGathererConfigs;
    /**
     * Boxed Longs, so single elements can be null. Arrays.equals compares them with Long.equals,
     * which means by value.
     */
    private Long[] unresolvedBackendCallInfoIds;

    public SQLDataGathererConfig() {
    }

    public String getSqlQuery() {
        return sqlQuery;
    }

    public void setSqlQuery(String sqlQuery) {
        this.sqlQuery = sqlQuery;
    }

    public StringMatch getMatch() {
        return match;
    }

    public void setMatch(StringMatch match) {
        this.match = match;
    }

    public SQLStatementType getExcludeType() {
        return excludeType;
    }

    public void setExcludeType(SQLStatementType excludeType) {
        this.excludeType = excludeType;
    }

    public MethodInvocationDataGathererConfig[] getMethodDataGathererConfigs() {
        return methodDataGathererConfigs;
    }

    public void setMethodDataGathererConfigs(MethodInvocationDataGathererConfig[] methodDataGathererConfigs) {
        this.methodDataGathererConfigs = methodDataGathererConfigs;
    }

    public Long[] getUnresolvedBackendCallInfoIds() {
        return unresolvedBackendCallInfoIds;
    }

    public void setUnresolvedBackendCallInfoIds(Long[] unresolvedBackendCallInfoIds) {
        this.unresolvedBackendCallInfoIds = unresolvedBackendCallInfoIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        SQLDataGathererConfig that = (SQLDataGathererConfig) o;
        // Both arrays are compared element by element and in order, and two null arrays count as
        // equal.
        return java.util.Objects.equals(sqlQuery, that.sqlQuery)
                && java.util.Objects.equals(match, that.match)
                && java.util.Objects.equals(excludeType, that.excludeType)
                && java.util.Arrays.equals(methodDataGathererConfigs, that.methodDataGathererConfigs)
                && java.util.Arrays.equals(unresolvedBackendCallInfoIds, that.unresolvedBackendCallInfoIds);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(sqlQuery);
        result = 31 * result + java.util.Objects.hashCode(match);
        result = 31 * result + java.util.Objects.hashCode(excludeType);
        // Arrays.hashCode depends on element order, which stays consistent with the ordered
        // comparison in equals().
        result = 31 * result + java.util.Arrays.hashCode(methodDataGathererConfigs);
        result = 31 * result + java.util.Arrays.hashCode(unresolvedBackendCallInfoIds);
        return result;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the contents of each array, or "null" when it is unset.
        return "SQLDataGathererConfig{" + "sqlQuery=" + sqlQuery + ", match=" + match + ", excludeType=" + excludeType + ", methodDataGathererConfigs=" + java.util.Arrays.toString(methodDataGathererConfigs) + ", unresolvedBackendCallInfoIds=" + java.util.Arrays.toString(unresolvedBackendCallInfoIds) + "}";
    }
}
