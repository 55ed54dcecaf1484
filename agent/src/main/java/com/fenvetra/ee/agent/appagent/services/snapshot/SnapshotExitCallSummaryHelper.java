package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.poolable.PoolingHashMap;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class SnapshotExitCallSummaryHelper {

    /**
     * Orders exit calls by time taken, longest first, so the slowest calls lead a sorted list.
     */
    private static final Comparator<SnapshotExitCall> snapshotExitCallComparator = new Comparator<SnapshotExitCall>() {
        @Override
        public int compare(SnapshotExitCall sec1, SnapshotExitCall sec2) {
            // Reverse to sort list in descending order
            return sec2.getTimeTakenInMillis() - sec1.getTimeTakenInMillis();
        }
    };

    /**
     * Sorts the given list in place, longest call first; the list must be modifiable.
     */
    static void sortSnapshotExitCalls(List<SnapshotExitCall> callList) {
        Collections.sort(callList, snapshotExitCallComparator);
    }

    /**
     * Check if the map used for storing the query details is a PoolingHashMap.
     *
     * @param queriesMap The Map that stores the query details of a single storeType
     * @return Whether the map is a PoolingHashMap
     */
    public static boolean isPoolingHashMap(Map<String, SnapshotExitCall> queriesMap) {
        // Only an instanceof test, so a null map gives false.
        return queriesMap instanceof PoolingHashMap;
    }

    /**
     * Check if the nested map used for storing the query details is a PoolingHashMap.
     *
     * @param queriesMap The Map that stores the query details of all storeType
     * @return Whether the map is a PoolingHashMap
     */
    public static boolean isPoolingHashMapNested(Map<String, Map<String, SnapshotExitCall>> queriesMap) {
        // Same test for the map keyed by store type, whose values are per-store maps; null gives
        // false.
        return queriesMap instanceof PoolingHashMap;
    }

}
