package com.appdynamics.apm.appagent.api;

import java.util.Map;
import java.util.Set;

/**
 * Reports custom metrics and events on behalf of code inside the monitored application or agent
 * extensions, and adds data to the current transaction's snapshot.
 * Aggregation types: "AVERAGE", "SUM", "OBSERVATION"; time roll-up: "AVERAGE", "SUM", "CURRENT";
 * cluster roll-up: "INDIVIDUAL", "COLLECTIVE".
 */
public interface IMetricAndEventReporter {

    void reportAverageMetric(String metricName, long metricValue);

    void reportSumMetric(String metricName, long metricValue);

    void reportObservedMetric(String metricName, long metricValue);

    void reportMetric(String metricName, long metricValue, String aggregationType, String timeRollupType,
                      String clusterRollupType);

    /**
     * For values already aggregated: count, minValue and maxValue describe the observations that
     * lie behind metricValue.
     */
    void reportMetric(String metricName, long metricValue, long count, long minValue, long maxValue,
                      String aggregationType, String timeRollupType, String clusterRollupType);

    void publishErrorEvent(String summaryMessage, Map<String, String> details, boolean critical);

    void publishInfoEvent(String summaryMessage, Map<String, String> details);

    /**
     * severity is "INFO", "WARN" or "ERROR", as in EventPublisher.publishEvent.
     */
    void publishEvent(String eventSummary, String severity, String eventType, Map<String, String> details);

    /**
     * Adds a key and value to the current transaction for the given scopes; false when no
     * transaction runs on the thread or the data was refused.
     */
    boolean addSnapshotData(String key, Object value, Set<DataScope> dataScopes);
}
