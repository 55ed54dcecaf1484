/*
 * Exposes the writer's queue sizes, task counts, drop, error and message counts, and summed
 * throughputs over JMX, plus a reset for the counters; AnalyticsAutoDataWriter implements it.
 */
package com.fenvetra.ee.service.analytics.autodata;

public interface AnalyticsAutoDataWriterMBean {
    
    int getBufferSizeBytes();

    int getNumRunningPublishTasks();

    int getNumRunningTransformTasks();

    int getCollectionDataQueueSize();

    int getPendingPublishQueueSize();

    long getNumCollectionDataMessagesDropped();

    long getNumPendingPublishMessagesDropped();

    double getTransformThroughputPerSec();

    double getPublishThroughputPerSec();

    long getNumTransformedMessages();

    long getNumSentMessages();

    long getNumTransformErrors();

    long getNumSendErrors();

    void clearCounters();
}
