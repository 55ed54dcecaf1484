package com.appdynamics.instrumentation.sdk.contexts;

/**
 * Where an information point puts the custom metrics it computes for a call.
 */
public interface ISDKMetricContext {

    /**
     * @param rollupType how values of one minute are combined: "AVERAGE" or "SUM"
     */
    void storeMetric(String name, String rollupType, Long value);
}
