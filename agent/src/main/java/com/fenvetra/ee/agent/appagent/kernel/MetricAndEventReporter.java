/*
 * Public reporting facade that forwards custom metrics to a metric handler and events to an event
 * handler, converting string arguments into enum values first. The three simple metric methods add
 * a fixed "Custom Metrics|" prefix to the name; the two general reportMetric methods pass the name
 * through unchanged. addSnapshotData instead works on the transaction monitor's current business
 * transaction, writing the value to snapshot and analytics data. Only one instance exists per
 * injection scope.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.agent.api.EventPublisher;
import com.appdynamics.agent.api.MetricPublisher;
import com.appdynamics.apm.appagent.api.DataScope;
import com.appdynamics.apm.appagent.api.IMetricAndEventReporter;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IEventHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.util.dtoconvert.EventTypeConverter;
import com.fenvetra.ee.util.dtoconvert.NotificationSeverityConverter;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MetricAndEventReporter implements IMetricAndEventReporter, MetricPublisher, EventPublisher {

    /**
     * Example: reportSumMetric("Cache|Hits", 3) reports "Custom Metrics|Cache|Hits".
     */
    private static final String CUSTOM_METRIC_PREFIX = "Custom Metrics|";
    private IMetricHandler metricHandler;
    private IEventHandler eventHandler;

    @Inject
    public MetricAndEventReporter(MetricHandler metricHandler, EventHandler eventHandler) {
        this.metricHandler = metricHandler;
        this.eventHandler = eventHandler;
    }

    public void reportAverageMetric(String metricName, long metricValue) {
        metricHandler.reportAverageMetric(CUSTOM_METRIC_PREFIX + metricName, metricValue);
    }

    public void reportSumMetric(String metricName, long metricValue) {
        metricHandler.reportSumMetric(CUSTOM_METRIC_PREFIX + metricName, metricValue);
    }

    public void reportObservedMetric(String metricName, long metricValue) {
        // The "observed" public name maps to the handler's observation metric.
        metricHandler.reportObservationMetric(CUSTOM_METRIC_PREFIX + metricName, metricValue);
    }

    @Override
    public void reportMetric(String metricName, long metricValue, String aggregationType, String timeRollupType, String clusterRollupType) {
        MetricAggregatorType aggregator = EnumHelper.getEnum(MetricAggregatorType.class, aggregationType);
        MetricTimeRollupType timeRollup = EnumHelper.getEnum(MetricTimeRollupType.class, timeRollupType);
        MetricClusterRollupType clusterRollup = EnumHelper.getEnum(MetricClusterRollupType.class, clusterRollupType);
        metricHandler.reportMetric(metricName, metricValue, aggregator, timeRollup, clusterRollup);
    }

    /**
     * Same conversions as the five-argument form, but also passes a precomputed count, minimum and
     * maximum to the handler.
     */
    public void reportMetric(String metricName, long metricValue, long count, long minValue, long maxValue, String aggregationType, String timeRollupType, String clusterRollupType) {
        MetricAggregatorType aggregator = EnumHelper.getEnum(MetricAggregatorType.class, aggregationType);
        MetricTimeRollupType timeRollup = EnumHelper.getEnum(MetricTimeRollupType.class, timeRollupType);
        MetricClusterRollupType clusterRollup = EnumHelper.getEnum(MetricClusterRollupType.class, clusterRollupType);
        metricHandler.reportMetric(metricName, metricValue, count, minValue, maxValue, aggregator, timeRollup, clusterRollup);
    }

    public void publishErrorEvent(String summaryMessage, Map<String, String> details, boolean critical) {
        // Event methods forward unchanged to the event handler; only publishEvent converts its
        // arguments.
        eventHandler.publishErrorEvent(summaryMessage, details, critical);
    }

    public void publishErrorEvent(String summaryMessage, Map<String, String> details, String subType, boolean critical) {
        eventHandler.publishErrorEvent(summaryMessage, details, subType, critical);
    }

    public void publishInfoEvent(String summaryMessage, Map<String, String> details) {
        eventHandler.publishInfoEvent(summaryMessage, details);
    }

    public void publishInfoEvent(String summaryMessage, Map<String, String> details, String subType) {
        eventHandler.publishInfoEvent(summaryMessage, details, subType);
    }

    public void publishEvent(String eventSummary, String severity, String eventType, Map<String, String> details) {
        // The strings are first mapped to the controller enums, and the event handler then
        // receives the converted forms.
        NotificationSeverity notificationSeverity = EnumHelper.getEnum(NotificationSeverity.class, severity);
        EventType type = EnumHelper.getEnum(EventType.class, eventType);
        eventHandler.publishEvent(eventSummary, NotificationSeverityConverter.convert(notificationSeverity), EventTypeConverter.convert(type), details);
    }

    /**
     * To add Snapshot data to current transaction
     *
     * @param key        custom snapshot data key.
     * @param value      custom snapshot data value.
     * @param dataScopes specifies where to add data as {@link Set} of {@link DataScope}.
     * @return boolean value representing success of data addition in snapshot or analytics.
     */
    public boolean addSnapshotData(String key, Object value, Set<DataScope> dataScopes) {
        // Reads the current transaction from the transaction monitor's business-transaction
        // context; with none active, the method returns false.
        IBTContext btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();
        ICurrentTransactionContext currentTransaction = btContext.getCurrentTransaction();
        if (currentTransaction != null) {
            // Proceeds when snapshots are enabled, or when the scopes are anything other than
            // exactly {SNAPSHOTS}. A snapshot-only request on a transaction without snapshots
            // returns false without touching it. An empty set passes this test. A null set throws
            // only when snapshots are disabled, since the first test short-circuits.
            if (currentTransaction.isSnapshotEnabled() || !(dataScopes.size() == 1 && dataScopes.contains(DataScope.SNAPSHOTS))) {
                // Both adds always run, each deciding from dataScopes whether it applies, and the
                // result is true if either accepted the value.
                boolean consumedSnapshotData = currentTransaction.addCustomSnapshotData(key, value, dataScopes);
                boolean consumedAnalyticsData = currentTransaction.addCustomAnalyticsData(key, value, dataScopes);
                return consumedSnapshotData || consumedAnalyticsData;
            }
        }
        return false;
    }
}
