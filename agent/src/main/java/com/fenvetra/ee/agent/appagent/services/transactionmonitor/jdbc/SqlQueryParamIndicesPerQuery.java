/*
 * Collects data gatherer configurations per SQL query, keyed by a digest of the query text. A
 * config with a null or empty query is ignored. When the digest is already present, the entry is
 * replaced by a new SqlQueryParamIndices whose array holds the existing configs followed by the
 * new ones. Lookups return null for digests never added.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlDigestHexKey;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SQLDataGathererConfig;

import java.util.HashMap;
import java.util.Map;

public class SqlQueryParamIndicesPerQuery {

    private final Map<SqlDigestHexKey,SqlQueryParamIndices> sqlQueryParamIndicesMap = new HashMap<SqlDigestHexKey,SqlQueryParamIndices>();

    public void addSqlQueryWithParamIndices(SQLDataGathererConfig sqlDataGathererConfig) {
        if (sqlDataGathererConfig == null) {
            return;
        }
        if (sqlDataGathererConfig.getSqlQuery() == null || sqlDataGathererConfig.getSqlQuery().isEmpty()) {
            return;
        }

        SqlDigestHexKey sqlDigestHexKey = new SqlDigestHexKey(sqlDataGathererConfig.getSqlQuery());

        SqlQueryParamIndices sqlQueryParamIndices = mergeIndicesForQuery(sqlDigestHexKey,
				sqlQueryParamIndicesMap.get(sqlDigestHexKey), sqlDataGathererConfig);

        // Always stores a fresh object, so an SqlQueryParamIndices obtained earlier keeps its old
        // array.
        sqlQueryParamIndicesMap.put(sqlDigestHexKey, sqlQueryParamIndices);
    }

	private SqlQueryParamIndices mergeIndicesForQuery(SqlDigestHexKey sqlDigest,
			SqlQueryParamIndices existing, SQLDataGathererConfig newConfig) {
		if (existing == null) {
			return new SqlQueryParamIndices(sqlDigest, newConfig.getMethodDataGathererConfigs());
		}
		MethodInvocationDataGathererConfig[] dataGathererConfigs = existing.getDataGathererConfigs();
		MethodInvocationDataGathererConfig[] newDataGathererConfigs = newConfig.getMethodDataGathererConfigs();
		// Concatenates old then new: 2 existing and 3 new configs give a 5-element array with the
		// new ones at positions 2 to 4, and a config added twice appears twice.
		MethodInvocationDataGathererConfig[] mergedArrayOfMIDG = new MethodInvocationDataGathererConfig[dataGathererConfigs.length + newDataGathererConfigs.length];
		System.arraycopy(dataGathererConfigs, 0, mergedArrayOfMIDG, 0, dataGathererConfigs.length);
		System.arraycopy(newDataGathererConfigs, 0, mergedArrayOfMIDG, dataGathererConfigs.length, newDataGathererConfigs.length);
		return new SqlQueryParamIndices(sqlDigest, mergedArrayOfMIDG);
	}

	public SqlQueryParamIndices getSqlQueryParamIndices(SqlDigestHexKey sqlDigest) {
		return sqlQueryParamIndicesMap.get(sqlDigest);
	}
}
