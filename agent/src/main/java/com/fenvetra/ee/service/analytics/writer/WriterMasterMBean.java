/*
 * JMX operations for WriterMaster: sink and queue counts, message, error and throughput totals,
 * and a counter reset.
 */
package com.fenvetra.ee.service.analytics.writer;

public interface WriterMasterMBean {
    int getNumRunningSinks();

    int getNumPendingMessages();

    int getBufferSizeBytes();

    long getNumSentMessages();
    
    long getNumDroppedMessages();

    long getNumSendErrors();
    
    double getThroughputMsgsPerSec();

    void clearCounters();
}
