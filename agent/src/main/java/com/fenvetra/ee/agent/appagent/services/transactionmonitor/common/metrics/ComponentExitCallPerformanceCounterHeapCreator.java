/*
 * Builds the heap allocations aggregator for one exit call on demand. The key parts are set
 * through chained with-methods, each returning this. createAggregator then builds a heap
 * allocations ComponentExitCallPerformanceCounter from them and passes it to the parent holder's
 * safeGetMetricAggregator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

class ComponentExitCallPerformanceCounterHeapCreator implements IHeapAllocationsAggregatorCreator 
{   
    /**
     * Key parts for the counter. Any part not set through a with-method stays null and is passed
     * on as null.
     */
    private String asyncActivityAddId;
    private TransactionExitPointType exitType;
    private String exitPointSubtype;
    private String toComponent;
    private AExitComponent exitComponent;
    private ComponentPerformanceDataHolder parent;
    
    public ComponentExitCallPerformanceCounterHeapCreator(ComponentPerformanceDataHolder parent){
        // The parent is the holder whose safeGetMetricAggregator registers the aggregator.
        this.parent = parent;
    }
    
    public ComponentExitCallPerformanceCounterHeapCreator withAsyncActivityAddId(String asyncActivityAddId) {
        this.asyncActivityAddId = asyncActivityAddId; 
        return this;
    }
    
    public ComponentExitCallPerformanceCounterHeapCreator withExitType(TransactionExitPointType exitType) {
        this.exitType = exitType;
        return this;
    }

    public ComponentExitCallPerformanceCounterHeapCreator withExitPointSubtype(String exitPointSubtype) {
        this.exitPointSubtype = exitPointSubtype;
        return this;
    }
    
    public ComponentExitCallPerformanceCounterHeapCreator withToComponent(String toComponent){
        this.toComponent = toComponent;
        return this;
    }
    
    /**
     * Stores the exit component passed in, and the counter built later receives it unchanged.
     */
    public ComponentExitCallPerformanceCounterHeapCreator withComponentIsAForeignAppId(AExitComponent exitComponent){
        this.exitComponent = exitComponent;
        return this;
    }

    /**
     * The reporting component id is read when this method runs, not when the creator was built. A
     * new counter is built on each call.
     */
    public IMetricAggregator createAggregator()
            throws MetricReporterTypeMismatchException, MetricOverflowException 
    {
        IMetricAggregator heap = parent.safeGetMetricAggregator(new ComponentExitCallPerformanceCounter(TransactionMonitoringService.getComponentID(), asyncActivityAddId, 
                BTPerformanceCounterType.HEAP_ALLOCATIONS, exitType, exitPointSubtype, toComponent, exitComponent));
        return heap;
    }

}
