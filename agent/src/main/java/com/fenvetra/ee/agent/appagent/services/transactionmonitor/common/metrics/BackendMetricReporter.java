/*
 * Forwards exit-call timings and errors to a BackendPerformanceDataHolder, and relays
 * transaction-monitor hot enable and disable events to it. Every public entry first reads the
 * exit-call monitoring config through TransactionMonitoringService. It does nothing when app-level
 * exit-call monitoring is disabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class BackendMetricReporter implements IBTDataLifecycleListener {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.BackendMetricReporter");
    private final BackendPerformanceDataHolder backendDataHolder;

    public BackendMetricReporter(IMetricHandler metricService) {
        // The holder is created once, from the metric handler's aggregator factory, and this
        // reporter owns it for its whole life.
        this.backendDataHolder = new BackendPerformanceDataHolder(metricService.getAggregatorFactory());
    }

    public void reportExitCallData(TransactionExitPointType exitType, String exitSubtype, int timeTaken, boolean isError) {
        // Checked on every call rather than cached, so a config change takes effect on the next
        // reported exit call.
        if (isBizLevelMetricsDisabled()) return;
        reportRegisteredExitCallData(exitType, exitSubtype, timeTaken, isError);
    }

    private void reportRegisteredExitCallData(TransactionExitPointType exitType, String exitSubtype, int timeTaken, boolean isError) {
        // Both reporter exceptions are logged at warn and swallowed, so the exit call's data point
        // is dropped and the caller never sees the failure.
        try {
            backendDataHolder.reportBackendExitPointData(exitType, exitSubtype, timeTaken, isError);
        } catch (MetricReporterTypeMismatchException e) {
            logger.warn("Metric Reporter type mismatch for type [" + exitType + "]", e);
        } catch (MetricOverflowException e) {
            logger.warn("Metric Size exceeded, could not create reporter for [" + exitType + "]", e);
        }
    }

    @Override
    public void onTransactionMonitorHotDisable() {
        // Because the gate is read each time, the holder receives only the lifecycle events that
        // arrive while app-level exit-call monitoring is on.
        if (isBizLevelMetricsDisabled()) return;
        backendDataHolder.onTransactionMonitorHotDisable();
    }

    @Override
    public void onTransactionMonitorHotEnable() {
        if (isBizLevelMetricsDisabled()) return;
        backendDataHolder.onTransactionMonitorHotEnable();
    }

    private boolean isBizLevelMetricsDisabled() {
        return TransactionMonitoringService.getTransactionMonitor().getExitCallMonitoringConfig().isAppLevelExitCallMonitoringDisabled();
    }
}
