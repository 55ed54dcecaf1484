/*
 * Package-private helpers for RequestDataStore. One gathers its SQL query maps into a fixed
 * four-slot array, and the other checks out a pooled map for component queries.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.SqlQueryMapsHolder;
import com.fenvetra.ee.agent.util.SynchronizedPoolingHashMapPool;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.Map;

public class RequestDataStoreHelper {

    static Map<String, Map<String, SnapshotExitCall>>[] getArrayGenericQueryMap(RequestDataStore parent) {
        SqlQueryMapsHolder sqlQueryMapsHolder = parent.getSqlQueryMapsHolder();
        // The array is created raw because Java cannot instantiate generic arrays. Slot order is
        // SQL, CRC, PS batch SQL, then PS batch CRC.
        return new Map[]{sqlQueryMapsHolder.getSqlQueriesMap(false),
                sqlQueryMapsHolder.getCrcQueriesMap(),
                sqlQueryMapsHolder.getPsBatchSqlQueriesMap(false),
                sqlQueryMapsHolder.getPsBatchCrcQueriesMap()};
    }

    static Map<String, SnapshotExitCall> checkoutComponentQueryMap() {
        // Draws the map from the shared synchronized pool, passing a size argument of 50, rather
        // than allocating a new map.
        return SynchronizedPoolingHashMapPool.checkout(50);
    }
}
