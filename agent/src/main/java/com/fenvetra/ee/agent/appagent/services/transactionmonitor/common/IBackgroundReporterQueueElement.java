/*
 * Work item queued for background metric reporting: it is given an aggregate ID and aggregator,
 * processed later, and reports its owning thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;

/**
 *
 * Elements queued for background processing.
 *
 */
interface IBackgroundReporterQueueElement {

    void process();

    void set(long aggregateID, IMetricAggregator aggregator);

    Thread getOwningThread();
}
