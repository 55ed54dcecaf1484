/*
 * Supplies the heap-allocations aggregator for one business-transaction exit call. The exit call's
 * identity is stored at construction, and the aggregator is requested only when createAggregator
 * is called. It uses the same identity fields as the matching network creator, so heap and socket
 * metrics for the same call share caller chain, exit type, exit point name and target component.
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

class CompIdPerformanceCounterHeapCreator implements IHeapAllocationsAggregatorCreator {
    private BTPerformanceDataHolder btPerformanceDataHolder;
    private List<ComponentLink> callerChain;
    private TransactionExitPointType exitType;
    private String exitPointName;
    private String toCompId;
    private AExitComponent exitComponent;

    public CompIdPerformanceCounterHeapCreator(BTPerformanceDataHolder btPerformanceDataHolder,
                                               List<ComponentLink> callerChain, TransactionExitPointType exitType, String exitPointName, String toCompId, AExitComponent exitComponent) {
        this.btPerformanceDataHolder = btPerformanceDataHolder;
        this.callerChain = callerChain;
        this.exitType = exitType;
        this.exitPointName = exitPointName;
        this.toCompId = toCompId;
        this.exitComponent = exitComponent;
    }

    @Override
    public IMetricAggregator createAggregator()
            throws MetricReporterTypeMismatchException, MetricOverflowException {
        // The reporting component id is read at call time from TransactionMonitoringService.
        // Lookup failures from the BT data holder propagate unchanged.
        IMetricAggregator heap = btPerformanceDataHolder.safeGetMetricAggregator(new BTExitCallPerformanceCounter(TransactionMonitoringService.getComponentID(),
                BTPerformanceCounterType.HEAP_ALLOCATIONS, callerChain, exitType, exitPointName, toCompId, exitComponent));
        return heap;
    }
}
