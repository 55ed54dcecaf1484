/*
 * Builds the aggregator for one resource metric, keyed by resource, metric type, component ID,
 * exit point type and async activity ID. GeneralPerformanceDataHolder.reportResourceMetric hands
 * an implementation to ResourceMetricsHolder along with the reported time. The declared exceptions
 * are the same ones the other aggregator creators here throw.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.resources.spi.IResource;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public interface IResourceMetricAggregatorFactory
{
    IMetricAggregator createAggregator(IResource resource,
                                       String metricType,
                                       String compId,
                                       TransactionExitPointType exitPointType,
                                       String asyncActivityAddId) throws MetricReporterTypeMismatchException, MetricOverflowException;
}
