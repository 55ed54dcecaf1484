package com.appdynamics.agent.api;

/**
 * Reports custom metrics from code in the monitored application. The aggregation type is one of
 * "AVERAGE", "SUM", "OBSERVATION"; time roll-up "AVERAGE", "SUM", "CURRENT"; cluster roll-up
 * "INDIVIDUAL", "COLLECTIVE".
 */
public interface MetricPublisher {

    /**
     * Each of the three type strings takes one of the values named in the interface comment; the
     * metric value is a whole number.
     */
    void reportMetric(String metricName, long metricValue, String aggregationType, String timeRollupType,
                      String clusterRollupType);

    void reportAverageMetric(String metricName, long metricValue);

    void reportSumMetric(String metricName, long metricValue);

    void reportObservedMetric(String metricName, long metricValue);
}
