/*
 * Moves query maps to and from SynchronizedPoolingHashMapPool. checkInMaps returns each inner map
 * before the outer one, and the casts require every map, inner and outer, to be a PoolingHashMap;
 * checkout asks for capacity 4.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.SynchronizedPoolingHashMapPool;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.poolable.PoolingHashMap;

import java.util.Map;

public class SqlQueryMapsHolderHelper {
	static void checkInMaps(Map<String, Map<String, SnapshotExitCall>> sqlQueriesMap) {
		for (Map<String, SnapshotExitCall> componentQueryMap : sqlQueriesMap.values()) {
			SynchronizedPoolingHashMapPool.checkin((PoolingHashMap) (Object) componentQueryMap);
		}
		SynchronizedPoolingHashMapPool.checkin((PoolingHashMap) (Object) sqlQueriesMap);
	}

	static Map<String, Map<String, SnapshotExitCall>> checkoutSqlQueriesMap() {
		return SynchronizedPoolingHashMapPool.checkout(4); //4: Similar capacity as CollectionHelper.createHashMap(4);
	}

}
