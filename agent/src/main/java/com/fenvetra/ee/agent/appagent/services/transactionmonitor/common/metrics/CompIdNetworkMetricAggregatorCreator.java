/*
 * Builds the six socket aggregators (read and write count, time and bytes) for one
 * business-transaction exit call and installs them on a performance data holder. The constructor
 * only stores the identity of the exit call: caller chain, exit type, exit point name, target
 * component id and exit component. createNetworkMetrics later turns that identity into
 * BTExitCallPerformanceCounter keys and asks the BT data holder for an aggregator per key. The
 * reporting component id is read from TransactionMonitoringService each time the metrics are
 * created, not at construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

class CompIdNetworkMetricAggregatorCreator implements INetworkMetricAggregatorCreator {
    private final BTPerformanceDataHolder dataHolder;
    private final String exitPointName;
    /**
     * The caller chain is held by reference, so the identifiers built later reflect the list's
     * contents at creation time, not at construction.
     */
    private final List<ComponentLink> callerChain;
    private final TransactionExitPointType exitType;
    private final String toCompId;
    private final AExitComponent exitComponent;

    public CompIdNetworkMetricAggregatorCreator(BTPerformanceDataHolder dataHolder, String exitPointName,
                                                List<ComponentLink> callerChain, TransactionExitPointType exitType, String toCompId, AExitComponent exitComponent) {
        this.dataHolder = dataHolder;
        this.exitPointName = exitPointName;
        this.callerChain = callerChain;
        this.exitType = exitType;
        this.toCompId = toCompId;
        this.exitComponent = exitComponent;
    }

    @Override
    public void createNetworkMetrics(GeneralPerformanceDataHolder perfDataHolder) throws
            MetricReporterTypeMismatchException,
            MetricOverflowException {
        // All six counters share every identity field and differ only in counter type, so they
        // form one group of socket metrics for this exact exit call.
        IMetricAggregator socketReadsAggregator = dataHolder.safeGetMetricAggregator(new BTExitCallPerformanceCounter(TransactionMonitoringService.getComponentID(),
                BTPerformanceCounterType.SOCKET_READ_COUNT, callerChain, exitType, exitPointName, toCompId, exitComponent));
        IMetricAggregator socketReadTimeAggregator = dataHolder.safeGetMetricAggregator(new BTExitCallPerformanceCounter(TransactionMonitoringService.getComponentID(),
                BTPerformanceCounterType.SOCKET_READ_TIME, callerChain, exitType, exitPointName, toCompId, exitComponent));
        IMetricAggregator socketReadBytesAggregator = dataHolder.safeGetMetricAggregator(new BTExitCallPerformanceCounter(TransactionMonitoringService.getComponentID(),
                BTPerformanceCounterType.SOCKET_READ_BYTES, callerChain, exitType, exitPointName, toCompId, exitComponent));

        IMetricAggregator socketWritesAggregator = dataHolder.safeGetMetricAggregator(new BTExitCallPerformanceCounter(TransactionMonitoringService.getComponentID(),
                BTPerformanceCounterType.SOCKET_WRITE_COUNT, callerChain, exitType, exitPointName, toCompId, exitComponent));
        IMetricAggregator socketWriteTimeAggregator = dataHolder.safeGetMetricAggregator(new BTExitCallPerformanceCounter(TransactionMonitoringService.getComponentID(),
                BTPerformanceCounterType.SOCKET_WRITE_TIME, callerChain, exitType, exitPointName, toCompId, exitComponent));
        IMetricAggregator socketWriteBytesAggregator = dataHolder.safeGetMetricAggregator(new BTExitCallPerformanceCounter(TransactionMonitoringService.getComponentID(),
                BTPerformanceCounterType.SOCKET_WRITE_BYTES, callerChain, exitType, exitPointName, toCompId, exitComponent));


        // The holder receives nothing until all six lookups have succeeded. If any lookup throws,
        // no network aggregators are set.
        perfDataHolder.setNetworkAggregators(socketReadsAggregator, socketReadTimeAggregator, socketReadBytesAggregator,
                socketWritesAggregator, socketWriteTimeAggregator, socketWriteBytesAggregator);
    }
}
