package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;

/**
 * 
 * Interface defining the currently known socket usages at high level
 *
 */
public interface ISocketUsageReporter {

    /**
     * Each read and write counter is meaningful only while areStatsAvailable returns true.
     */
    int getNumSocketReads();

    long getSocketReadTime();

    long getSocketReadBytes();

    int getNumSocketWrites();

    long getSocketWriteTime();

    long getSocketWriteBytes();

    boolean areStatsAvailable();

}
