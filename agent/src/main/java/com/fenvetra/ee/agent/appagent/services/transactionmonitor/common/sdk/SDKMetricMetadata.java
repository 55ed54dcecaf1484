/*
 * Value key pairing a metric name with its rollup type, used for the map in SDKMetricContext.
 * Either part may be null, and equality and hashing treat two null parts as equal.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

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

    /**
     * Keys with equal name and rollup type are equal, so storing the same metric again replaces it.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SDKMetricMetadata that = (SDKMetricMetadata) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return rollupType != null ? rollupType.equals(that.rollupType) : that.rollupType == null;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, with a null part hashing to 0, so
        // equal keys always hash alike.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (rollupType != null ? rollupType.hashCode() : 0);
        return result;
    }
}
