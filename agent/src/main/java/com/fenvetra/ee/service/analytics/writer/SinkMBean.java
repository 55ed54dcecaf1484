/*
 * Exposes a sink's sent-message, send-error, latency and throughput statistics, plus a counter
 * reset.
 */
package com.fenvetra.ee.service.analytics.writer;

public interface SinkMBean {
    long getNumSentMessages();
    long getNumSendErrors();
    double getLatencyMillis();
    double getThroughputMsgsPerSec();
    void clearCounters();
}
