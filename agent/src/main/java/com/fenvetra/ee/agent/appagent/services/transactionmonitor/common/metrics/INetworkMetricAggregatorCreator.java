/*
 * Callback that builds socket aggregators and installs them on the given holder.
 * ExitCallInfoNetworkMetricAggregatorCreator does this through setNetworkAggregators, and the
 * holder's createNetworkAggregators invokes it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;

public interface INetworkMetricAggregatorCreator
{
    void createNetworkMetrics(GeneralPerformanceDataHolder perfDataHolder) throws MetricReporterTypeMismatchException, MetricOverflowException;
}
