package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

/**
 * Name and rollup type of a stored SDK metric. Both are fixed at construction.
 */
public class SDKMetricMetadata {
    private final String name;
    private final String rollupType;

    public SDKMetricMetadata(String name, String rollupType) {
        this.name = name;
        this.rollupType = rollupType;
    }

    public String getName() {
        return name;
    }

    public String getRollupType() {
        return rollupType;
    }
}
