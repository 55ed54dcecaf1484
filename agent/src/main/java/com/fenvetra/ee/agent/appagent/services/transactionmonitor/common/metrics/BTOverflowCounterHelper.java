package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.controller.api.dto.DroppedTransaction;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.Map;

/**
 * Adapter between the agent's concurrent map and java.util.Map.
 */
public class BTOverflowCounterHelper {
    /**
     * Just a place holder, returns the given map as is.
     */
    public static Map<String, DroppedTransaction> toRegularMap(ADConcurrentHashMap<String, DroppedTransaction> m) {
        // Works because ADConcurrentHashMap is assignable to Map; no copy is made.
        return m;
    }
}
