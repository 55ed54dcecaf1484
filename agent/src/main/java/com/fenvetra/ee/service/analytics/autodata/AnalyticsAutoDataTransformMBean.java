/*
 * Exposes one transform task's throughput and its transformed, dropped and error counts over JMX,
 * plus a way to reset the counters.
 */
package com.fenvetra.ee.service.analytics.autodata;

public interface AnalyticsAutoDataTransformMBean {

    double getTransformThroughputPerSec();

    long getNumTransformedMessages();

    long getNumTransformMessagesDropped();

    long getNumTransformErrors();
    
    void clearCounters();
}
