/*
 * Builds the six socket metrics for one business-transaction exit call and hands them to a
 * GeneralPerformanceDataHolder. All inputs are captured at construction, so the holder can defer
 * this work until socket statistics first arrive; its createNetworkAggregators then calls
 * createNetworkMetrics with itself. Each metric key is a BTExitCallPerformanceCounter built from
 * the current component ID, one socket counter type and the same caller chain, exit type, exit
 * point name, exit call info and exit component. Every key is resolved through the transaction's
 * BTPerformanceDataHolder.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

public class ExitCallInfoNetworkMetricAggregatorCreator implements INetworkMetricAggregatorCreator
{
    /**
     * Source of all six aggregators; each counter key is resolved through its
     * safeGetMetricAggregator.
     */
    private final BTPerformanceDataHolder dataHolder;
    private final String exitPointName;
    /**
     * Kept by reference and passed into each of the six counter keys.
     */
    private final List<ComponentLink> callerChain;
    private final TransactionExitPointType exitType;
    private final ExitCallInfo exitCallInfo;
    private final AExitComponent exitComponent;

    /**
     * Only captures the key parts; no aggregator is looked up until createNetworkMetrics runs.
     */
    public ExitCallInfoNetworkMetricAggregatorCreator(BTPerformanceDataHolder dataHolder,
                                                      String exitPointName,
                                                      List<ComponentLink> callerChain,
                                                      TransactionExitPointType exitType,
                                                      ExitCallInfo exitCallInfo,
                                                      AExitComponent exitComponent)
    {
        this.dataHolder = dataHolder;
        this.exitPointName = exitPointName;
        this.callerChain = callerChain;
        this.exitType = exitType;
        this.exitCallInfo = exitCallInfo;
        this.exitComponent = exitComponent;
    }

    /**
     * An exception from any lookup propagates before setNetworkAggregators runs, so the holder
     * receives either all six aggregators or none of them.
     */
    @Override
    public void createNetworkMetrics(GeneralPerformanceDataHolder perfDataHolder)
            throws MetricReporterTypeMismatchException, MetricOverflowException
    {
        // Create network metrics keys
        IMetricAggregator socketReadsAggregator = dataHolder.safeGetMetricAggregator(new 
                BTExitCallPerformanceCounter(
                        TransactionMonitoringService.getComponentID(), BTPerformanceCounterType.SOCKET_READ_COUNT,
                        callerChain, exitType, exitPointName, exitCallInfo, this
                                .exitComponent));

        // The keys differ only in counter type; the component ID is read again from
        // TransactionMonitoringService for each key.
        IMetricAggregator socketReadTimeAggregator =
                dataHolder.safeGetMetricAggregator(new
                        BTExitCallPerformanceCounter(
                                TransactionMonitoringService.getComponentID(), BTPerformanceCounterType.SOCKET_READ_TIME,
                                callerChain, exitType, exitPointName, exitCallInfo,
                                this.exitComponent));

        // Read-bytes key, third in the argument order of setNetworkAggregators.
        IMetricAggregator socketReadBytesAggregator =
                dataHolder.safeGetMetricAggregator(new BTExitCallPerformanceCounter(
                        TransactionMonitoringService.getComponentID(),
                        BTPerformanceCounterType.SOCKET_READ_BYTES, 
                        callerChain,
                        exitType, exitPointName, exitCallInfo,
                        this.exitComponent));

        // The write-side keys mirror the read-side ones: count, time, then bytes.
        IMetricAggregator socketWritesAggregator =
                dataHolder.safeGetMetricAggregator(new
                        BTExitCallPerformanceCounter(
                                TransactionMonitoringService.getComponentID(),
                                BTPerformanceCounterType.SOCKET_WRITE_COUNT,
                                callerChain, exitType, exitPointName, exitCallInfo,
                                this.exitComponent));

        IMetricAggregator socketWriteTimeAggregator =
                 dataHolder.safeGetMetricAggregator(new
                        BTExitCallPerformanceCounter(
                                TransactionMonitoringService.getComponentID(),
                                BTPerformanceCounterType.SOCKET_WRITE_TIME,
                                callerChain, exitType, exitPointName, exitCallInfo, this
                                        .exitComponent));

        IMetricAggregator socketWriteBytesAggregator =
                dataHolder.safeGetMetricAggregator(new
                        BTExitCallPerformanceCounter(
                                TransactionMonitoringService.getComponentID(),
                                BTPerformanceCounterType.SOCKET_WRITE_BYTES,
                                callerChain, exitType, exitPointName, exitCallInfo, this
                                        .exitComponent));

        // The argument order must match the parameters of setNetworkAggregators: read count, read
        // time, read bytes, write count, write time, write bytes. Swapping two arguments would,
        // for example, send byte totals into a time metric.
        perfDataHolder.setNetworkAggregators(socketReadsAggregator, socketReadTimeAggregator, socketReadBytesAggregator, socketWritesAggregator, socketWriteTimeAggregator, socketWriteBytesAggregator);
    }
}
