/*
 * Collects metric values reported through the SDK into a plain map keyed by name and rollup type.
 * Callers read the map through getMetricMap and empty it with clear.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.appdynamics.instrumentation.sdk.contexts.ISDKMetricContext;

import java.util.HashMap;
import java.util.Map;

public class SDKMetricContext implements ISDKMetricContext {

    private final Map<SDKMetricMetadata, Long> metricMap = new HashMap<SDKMetricMetadata, Long>();

    public Map<SDKMetricMetadata, Long> getMetricMap() {
        return metricMap;
    }

    public void storeMetric(String name, String rollupType, Long value) {
        metricMap.put(new SDKMetricMetadata(name, rollupType), value);
    }

    public void clear() {
        metricMap.clear();
    }
}
