/*
 * Defers creating the heap-allocation aggregator for one exit call. The constructor only records
 * the exit-call key: data holder, caller chain, exit type, exit point name, exit call info and
 * exit component. When createAggregator runs, it builds a fresh BTExitCallPerformanceCounter of
 * type HEAP_ALLOCATIONS and asks the data holder for the aggregator matching it.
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

class BTExitCallPerformanceCounterHeapCreator implements IHeapAllocationsAggregatorCreator
{
    private BTPerformanceDataHolder btPerformanceDataHolder;
    private List<ComponentLink> callerChain;
    private TransactionExitPointType exitType;
    private String exitPointName;
    private ExitCallInfo exitCallInfo;
    private AExitComponent exitComponent;

    public BTExitCallPerformanceCounterHeapCreator(BTPerformanceDataHolder btPerformanceDataHolder, List<ComponentLink> callerChain, TransactionExitPointType exitType, String exitPointName, ExitCallInfo exitCallInfo, AExitComponent exitComponent)
    {
        this.btPerformanceDataHolder = btPerformanceDataHolder;
        this.callerChain = callerChain;
        this.exitType = exitType;
        this.exitPointName = exitPointName;
        this.exitCallInfo = exitCallInfo;
        this.exitComponent = exitComponent;
    }

    /**
     * The component ID is read when the aggregator is created, not when this creator is built. The
     * counter is constructed directly rather than through the thread-local get, and type-mismatch
     * or overflow exceptions from the data holder reach the caller.
     */
    @Override
    public IMetricAggregator createAggregator() throws MetricReporterTypeMismatchException, MetricOverflowException
    {
        IMetricAggregator heap = this.btPerformanceDataHolder.safeGetMetricAggregator(
            new BTExitCallPerformanceCounter(TransactionMonitoringService.getComponentID(), BTPerformanceCounterType.HEAP_ALLOCATIONS, callerChain, exitType, exitPointName, exitCallInfo, exitComponent));
        return heap;
    }
}
