/*
 * Supplies the heap-allocations aggregator for GeneralPerformanceDataHolder on demand. The holder
 * calls createAggregator at most once and stops trying if it throws or returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;

public interface IHeapAllocationsAggregatorCreator {
    IMetricAggregator createAggregator() throws MetricReporterTypeMismatchException, MetricOverflowException;
}
