/*
 * Keeps four two-level maps of SnapshotExitCall entries: one each for plain SQL and batched SQL,
 * plus a CRC counterpart for each. The two SQL maps are created lazily when their getters are
 * asked to construct them. They are taken from a shared pool when usePoolingMaps is set, and
 * otherwise allocated as four-slot HashMaps. The CRC maps exist only once a setter supplies them.
 * recycle hands every non-null map back to the pool and clears the fields, so later constructing
 * getters check out fresh maps; without pooling it does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.Map;

/**
 *
 * Holds SQL query maps, which may be checked out from a pool.
 *
 */
public class SqlQueryMapsHolder {

	private Map<String, Map<String, SnapshotExitCall>> sqlQueriesMap, crcQueriesMap;
	private Map<String, Map<String, SnapshotExitCall>> psBatchSqlQueriesMap, psBatchCrcQueriesMap;
	/**
	 * Fixed at construction; decides both where lazily created maps come from and whether recycle
	 * returns them.
	 */
	private final boolean usePoolingMaps;

	public boolean isUsePoolingMaps() {
		return usePoolingMaps;
	}

	public SqlQueryMapsHolder(boolean usePoolingMaps) {
		this.usePoolingMaps = usePoolingMaps;
	}

	/**
	 * Returns null when the map is absent and constructIfNull is false.
	 */
	public Map<String, Map<String, SnapshotExitCall>>  getSqlQueriesMap(boolean constructIfNull) {
		if (constructIfNull && null == sqlQueriesMap) {
			if (usePoolingMaps) {
				sqlQueriesMap = SqlQueryMapsHolderHelper.checkoutSqlQueriesMap();
			} else {
				sqlQueriesMap = CollectionHelper.createHashMap(4);
			}
		}
		return sqlQueriesMap;
	}

	public void setSqlQueriesMap(Map<String, Map<String, SnapshotExitCall>>  sqlQueriesMap) {
		this.sqlQueriesMap = sqlQueriesMap;
	}

	public Map<String, Map<String, SnapshotExitCall>>  getCrcQueriesMap() {
		return crcQueriesMap;
	}
	public void setCrcQueriesMap(Map<String, Map<String, SnapshotExitCall>>  crcQueriesMap) {
		this.crcQueriesMap = crcQueriesMap;
	}
	public Map<String, Map<String, SnapshotExitCall>>  getPsBatchSqlQueriesMap(boolean constructIfNull) {
		if (constructIfNull && psBatchSqlQueriesMap == null) {
			if (usePoolingMaps) {
				psBatchSqlQueriesMap = SqlQueryMapsHolderHelper.checkoutSqlQueriesMap();
			} else {
				psBatchSqlQueriesMap = CollectionHelper.createHashMap(4);
			}
		}
		return psBatchSqlQueriesMap;
	}
	public void setPsBatchSqlQueriesMap(Map<String, Map<String, SnapshotExitCall>>  psBatchSqlQueriesMap) {
		this.psBatchSqlQueriesMap = psBatchSqlQueriesMap;
	}

	public Map<String, Map<String, SnapshotExitCall>>  getPsBatchCrcQueriesMap() {
		return psBatchCrcQueriesMap;
	}
	public void setPsBatchCrcQueriesMap(Map<String, Map<String, SnapshotExitCall>>  psBatchCrcQueriesMap) {
		this.psBatchCrcQueriesMap = psBatchCrcQueriesMap;
	}

	public void recycle() {
		if (usePoolingMaps) {
			// Return all maps to the pool
			recycleInternal(sqlQueriesMap);
			recycleInternal(psBatchSqlQueriesMap);
			recycleInternal(crcQueriesMap);
			recycleInternal(psBatchCrcQueriesMap);
			// Clears the fields so the recycled maps, now back in the pool, can no longer be
			// reached through this holder.
			sqlQueriesMap = psBatchSqlQueriesMap = crcQueriesMap = psBatchCrcQueriesMap = null;
		}
	}

	private void recycleInternal(
			Map<String, Map<String, SnapshotExitCall>> sqlQueriesMap) {
		if (sqlQueriesMap != null) {
			SqlQueryMapsHolderHelper.checkInMaps(sqlQueriesMap);
		}
	}



}
