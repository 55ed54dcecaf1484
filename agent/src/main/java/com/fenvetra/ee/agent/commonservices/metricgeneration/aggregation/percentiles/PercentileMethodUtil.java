package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles;

/**
 * Holds the percentile method in use; safe to read and change from any thread.
 */
public class PercentileMethodUtil {

    /**
     * volatile so a set on one thread is seen by later gets on others.
     */
    private volatile PercentileMethod method;

    public PercentileMethodUtil(PercentileMethod method) {
        this.method = method;
    }

    public PercentileMethod get() {
        return method;
    }

    public void set(PercentileMethod method) {
        this.method = method;
    }
}
