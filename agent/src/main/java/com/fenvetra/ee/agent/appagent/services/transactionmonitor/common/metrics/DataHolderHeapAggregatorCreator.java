/*
 * Defers creating a backend's heap-allocations aggregator until a GeneralPerformanceDataHolder
 * first asks for it. The creator keeps the owning BackendPerformanceDataHolder with the exit type
 * and subtype. createAggregator then resolves a HEAP_ALLOCATIONS BackendPerformanceCounter for
 * that exit through the parent's safeGetAggregator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

class DataHolderHeapAggregatorCreator implements IHeapAllocationsAggregatorCreator
{
    private final TransactionExitPointType exitType;
    private final String exitSubtype;
    private BackendPerformanceDataHolder parent;

    public DataHolderHeapAggregatorCreator(BackendPerformanceDataHolder parent, TransactionExitPointType exitType, String exitSubtype)
    {
        this.parent = parent;
        this.exitType = exitType;
        this.exitSubtype = exitSubtype;
    }

    @Override
    public IMetricAggregator createAggregator()
            throws MetricReporterTypeMismatchException, MetricOverflowException
    {
        // Builds a new key on each call and leaves the lookup to the parent; any exception it
        // throws propagates to the caller.
        IMetricAggregator heap = parent.safeGetAggregator(new 
                BackendPerformanceCounter(exitType, exitSubtype,
                        BTPerformanceCounterType.HEAP_ALLOCATIONS));
        return heap;
    }
}
