/*
 * Pairs a SQL digest key with the data gatherer configurations recorded for that query; the getter
 * returns the same array the constructor received, so changes to that array are seen through this
 * object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlDigestHexKey;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

public class SqlQueryParamIndices {
    public final SqlDigestHexKey sqlDigest;
    private final MethodInvocationDataGathererConfig[] dataGathererConfigs;

    public SqlQueryParamIndices(SqlDigestHexKey sqlDigest,
			MethodInvocationDataGathererConfig[] dataGathererConfigs) {
		this.sqlDigest = sqlDigest;
		this.dataGathererConfigs = dataGathererConfigs;
	}

	public MethodInvocationDataGathererConfig[] getDataGathererConfigs() {
		return dataGathererConfigs;
	}


}
