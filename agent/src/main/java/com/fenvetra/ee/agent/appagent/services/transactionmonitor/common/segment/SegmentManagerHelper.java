/*
 * Keeps the peak sizes of the future task map and the active transaction set, seen across repeated
 * inspections, and logs at info level whenever either one exceeds its previous peak. At debug
 * level it also, now and then, logs a few sample entries from each collection. All of this state
 * sits in static fields that every caller shares, with no synchronization. A hot enable resets
 * both peaks, so later growth gets reported again.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentWeakKeyIdentityHashMap;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.ConcurrentIdentitySet;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SegmentManagerHelper {
    private static int taskMapHighWatermark;
    private static int transactionListHighWatermark;
    private static int invocationCount;
    private static final int DEBUG_LEVEL_THROTTLE = 6;
    private static final int MAX_DETAILED_ENTRIES = 4; // per collection


    public static void inspectMaps(BoundedConcurrentWeakKeyIdentityHashMap<Object, SegmentOriginInfo> futureTaskMap,
                                   ConcurrentIdentitySet<ServerTransaction> activeTransactionsRoll,
                                   IADLogger logger) {
        // This counter drives the debug throttle: with DEBUG_LEVEL_THROTTLE at 6, details are
        // logged on the 6th, 12th and later multiples, or on every call when trace is enabled.
        invocationCount++;
        // The entry set is read once and used both for its size and for the detailed dump below.
        final Set<Map.Entry<Object,SegmentOriginInfo>> entries = futureTaskMap.entrySet();
        final int n1 = entries.size();
        final int n2 = activeTransactionsRoll.getSize();
        if (n1 > taskMapHighWatermark) {
            taskMapHighWatermark = n1;
            logger.info("Future task map size reached " + taskMapHighWatermark);
        }
        if (n2 > transactionListHighWatermark) {
            transactionListHighWatermark = n2;
            logger.info("Active transaction list size reached "+ transactionListHighWatermark);
        }

        if (logger.isDebugEnabled() && (invocationCount % DEBUG_LEVEL_THROTTLE == 0 || logger.isTraceEnabled())) {
            logger.debug("Future task map size "+n1+" for "+n2+" active transactions:");
            // Active transactions are dumped only when there are fewer tasks than transactions,
            // for example 2 tasks for 5 transactions.
            logDetailedState(entries, activeTransactionsRoll, n1 < n2, logger);
        }

    }

    private static void logDetailedState(Set<Map.Entry<Object,SegmentOriginInfo>> entries,
                                 ConcurrentIdentitySet<ServerTransaction> activeTransactionsRoll,
                                 boolean withTransactionEntries,
                                 IADLogger logger)
    {
        final Iterator<Map.Entry<Object,SegmentOriginInfo>> taskIterator = entries.iterator();
        int count = 0;
        while (taskIterator.hasNext()) {
            Map.Entry<Object,SegmentOriginInfo> taskEntry = taskIterator.next();
            Object key = taskEntry.getKey();
            SegmentOriginInfo sei = taskEntry.getValue();
            ServerTransaction txn = sei.txn();
            // Entries with a null key are logged but not counted, so they do not use up the cap of
            // MAX_DETAILED_ENTRIES.
            if (key == null)
                logger.debugParams("Null entry for {}", txn);
            else {
                if (count >= MAX_DETAILED_ENTRIES) break;
                logger.debugParams("Entry: {}@{} for {}", key.getClass().getName(), System.identityHashCode(key), txn);
                count++;
            }
        }
        if (withTransactionEntries) {
            count = 0;
            for (ServerTransaction txn : activeTransactionsRoll.getSet()) {
                if (count >= MAX_DETAILED_ENTRIES) return;
                logger.debugParams("Active transaction: " + txn);
                count++;
            }
        }
    }

    /**
     * Only the two peaks are reset here; invocationCount keeps running, so the debug throttle's
     * phase carries on.
     */
    public static void onTransactionMonitorHotEnable() {
        // Drop the high watermarks
        taskMapHighWatermark = 0;
        transactionListHighWatermark = 0;
    }
}
