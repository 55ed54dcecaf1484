/*
 * Checks that an incoming exit-call counter built with null for both its caller and its subtype
 * strings still works as a HashMap key, so equals and hashCode have to cope with those nulls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A counter of calls whose caller component is not known is still a usable map key.
 */
class ComponentIncomingExitCallPerformanceCounterTest {

    @Test
    void counterWithoutCallerComponentIsFoundInAMap() {
        Map<ComponentPerformanceCounter, String> counters = new HashMap<>();
        counters.put(new ComponentIncomingExitCallPerformanceCounter(1, null, BTPerformanceCounterType.CALLS_PER_MIN,
                null, TransactionExitPointType.HTTP, null), "unknown caller");

        // The lookup uses a second, separately built instance, so it only finds the value if both
        // instances hash alike and compare equal.
        assertEquals("unknown caller", counters.get(new ComponentIncomingExitCallPerformanceCounter(1, null,
                BTPerformanceCounterType.CALLS_PER_MIN, null, TransactionExitPointType.HTTP, null)));
    }
}
