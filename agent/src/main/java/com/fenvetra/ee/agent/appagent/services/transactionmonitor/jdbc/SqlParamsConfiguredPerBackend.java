/*
 * Wraps a map from Long keys to per-query parameter index tables, storing and returning the
 * caller's map itself without copying it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.Map;

public class SqlParamsConfiguredPerBackend {

    private final Map<Long, SqlQueryParamIndicesPerQuery> paramIndicesForBackendMap;

    public SqlParamsConfiguredPerBackend(Map<Long, SqlQueryParamIndicesPerQuery> paramIndicesForBackendMap) {
        this.paramIndicesForBackendMap = paramIndicesForBackendMap;
    }

    public Map<Long, SqlQueryParamIndicesPerQuery> getParamIndicesForBackendMap() {
        return paramIndicesForBackendMap;
    }
}
