/*
 * Checks that queries saved through saveCRCQueries appear in the request data store's getQueries
 * list. The store is overridden to use a holder that the test fills directly.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.SqlQueryMapsHolder;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * SQL of a request: queries saved as CRC queries stay in the request's query list.
 */
class RequestDataStoreTest {

    @Test
    void queriesSavedBeforeAHandOffAreStillListed() {
        SqlQueryMapsHolder holder = new SqlQueryMapsHolder(false);
        // An anonymous subclass, so that getSqlQueryMapsHolder returns the holder set up here.
        RequestDataStore store = new RequestDataStore(Thread.currentThread()) {
            @Override
            public SqlQueryMapsHolder getSqlQueryMapsHolder() {
                return holder;
            }
        };
        // A JDBC exit call keyed by the same component id string that is used as the outer map key
        // below.
        SnapshotExitCall query = new SnapshotExitCall(TransactionExitPointType.JDBC, "{[UNRESOLVED][1]}", 12, 1, 0);
        Map<String, SnapshotExitCall> componentQueries = new HashMap<String, SnapshotExitCall>();
        componentQueries.put("select * from items", query);
        // The outer key is the component id and the inner key is the SQL text; getSqlQueriesMap is
        // called with true.
        holder.getSqlQueriesMap(true).put("{[UNRESOLVED][1]}", componentQueries);

        // the request data store delegate saves them before it takes the store over
        store.saveCRCQueries();

        List<SnapshotExitCall> queries = store.getQueries();
        // Exactly the one saved query is expected, nothing more.
        assertEquals(List.of(query), queries);
    }
}
