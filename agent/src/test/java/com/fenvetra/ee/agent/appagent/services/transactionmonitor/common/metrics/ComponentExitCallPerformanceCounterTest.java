/*
 * Puts five exit-call counters that all share account 1 and CALLS_PER_MIN into one HashMap and
 * checks that none of them replaces another. Three are outgoing CUSTOM counters: two differ only
 * in the subtype string, and the third repeats the first with an extra "42" argument. The other
 * two are incoming counters from component 11 that differ only in the subtype.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Exit calls that differ in a part of their metric path keep counters of their own.
 */
class ComponentExitCallPerformanceCounterTest {

    @Test
    void callsOfTwoCustomSubtypesOrExitPointIdsKeepTheirOwnCounters() {
        Map<ComponentPerformanceCounter, String> counters = new HashMap<>();
        counters.put(new ComponentExitCallPerformanceCounter(1, null, BTPerformanceCounterType.CALLS_PER_MIN,
                TransactionExitPointType.CUSTOM, "Cache", "12", null), "Cache");
        counters.put(new ComponentExitCallPerformanceCounter(1, null, BTPerformanceCounterType.CALLS_PER_MIN,
                TransactionExitPointType.CUSTOM, "Queue", "12", null), "Queue");
        counters.put(new ComponentExitCallPerformanceCounter(1, null, BTPerformanceCounterType.CALLS_PER_MIN,
                TransactionExitPointType.CUSTOM, "Cache", "12", "42", null), "42");
        counters.put(new ComponentIncomingExitCallPerformanceCounter(1, null, BTPerformanceCounterType.CALLS_PER_MIN,
                "11", TransactionExitPointType.CUSTOM, "Cache"), "from Cache");
        counters.put(new ComponentIncomingExitCallPerformanceCounter(1, null, BTPerformanceCounterType.CALLS_PER_MIN,
                "11", TransactionExitPointType.CUSTOM, "Queue"), "from Queue");

        // If any two of these counters compared equal with the same hash, one put would overwrite
        // the other and the map would hold fewer than five entries.
        assertEquals(5, counters.size());
    }
}
