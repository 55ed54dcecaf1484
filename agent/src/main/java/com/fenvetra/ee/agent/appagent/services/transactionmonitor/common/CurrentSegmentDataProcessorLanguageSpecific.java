/*
 * Trims SQL exit-call maps before they are summarised, using the same too-small rule as
 * CurrentSegmentDataProcessorHelper and the minimums set on the snapshot service.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CurrentSegmentDataProcessorLanguageSpecific {
    
    // Drops queries below the snapshot service's minimum summary time and count
    public static void removeSmallQueries(ITransactionSnapshotService snapshotService,
            Map<String, Map<String, SnapshotExitCall>> sqlQueriesMap, List<String> tempListForSmallQueries) {
        // The outer map groups calls by key into inner maps. An inner map emptied here stays in
        // the outer map as an empty entry.
        for (Map<String, SnapshotExitCall> componentQueries : sqlQueriesMap.values()) {
            // Removing through the iterator of the values view is the supported way to delete
            // entries while traversing. Each removal also deletes the mapping from the inner map
            // itself.
            Iterator<SnapshotExitCall> iter = componentQueries.values().iterator();
            while (iter.hasNext()) {
                SnapshotExitCall snapshotExitCall = iter.next();
                if (CurrentSegmentDataProcessorHelper.isQueryTooSmallToBother(snapshotService, snapshotExitCall)) {
                    iter.remove();
                }
            }
        }
    }

    public static ArrayList<String> createTempListForSmallQueries(Map<String, Map<String, SnapshotExitCall>> queriesArr) {
        return null;
    }


}
