/*
 * Adds thread-dump sampling progress to an OperationInfo built through the two-argument
 * constructor, so justZipAndUploadLogs is true and addId, start time and duration are 0. Two
 * counters, samples collected and samples written, start at 0 and only ever increase. Each has its
 * own cap, and both caps take the same constructor value. The class never compares a counter with
 * its cap and never sets the two flags itself; callers read the counts and caps and then call the
 * setters.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.spi.IThreadDumpOperationInfo;

public class ThreadDumpOperationInfo extends OperationInfo implements IThreadDumpOperationInfo
{
    /**
     * This flag and targetSamplesWrittenToDisk are volatile, so a value set on one thread is seen
     * on others; each changes only through its setter.
     */
    private volatile boolean targetSamplesCollected = false;
    private volatile boolean targetSamplesWrittenToDisk = false;
    private int numOfThreadDumpSamples = 0;
    private int maxThreadDumpSamples = 0;
    private int numThreadDumpSamplesWritten = 0;
    private int maxThreadDumpSamplesWritten = 0;

    /**
     * Both caps come from the one argument: passing 10 gives getMaxThreadDumpSamples and
     * getMaxThreadDumpSamplesWritten both equal to 10.
     */
    public ThreadDumpOperationInfo(OperationInfo.OperationType type, long operationId, int maxThreadDumpSamples)
    {
        super(type, operationId);
        this.maxThreadDumpSamples = maxThreadDumpSamples;
        this.maxThreadDumpSamplesWritten = maxThreadDumpSamples;
    }

    public boolean isTargetSamplesCollected()
    {
        return targetSamplesCollected;
    }

    public void setTargetSamplesCollected(boolean targetSamplesCollected)
    {
        this.targetSamplesCollected = targetSamplesCollected;
    }

    public boolean isTargetSamplesWrittenToDisk()
    {
        return targetSamplesWrittenToDisk;
    }

    public void setTargetSamplesWrittenToDisk(boolean targetSamplesWrittenToDisk)
    {
        this.targetSamplesWrittenToDisk = targetSamplesWrittenToDisk;
    }

    public int getNumOfThreadDumpSamples()
    {
        return numOfThreadDumpSamples;
    }

    public void incrementNumOfThreadDumpSamples()
    {
        this.numOfThreadDumpSamples++;
    }

    public int getNumThreadDumpSamplesWritten()
    {
        return numThreadDumpSamplesWritten;
    }

    public void incrementNumThreadDumpSamplesWritten()
    {
        this.numThreadDumpSamplesWritten++;
    }

    public int getMaxThreadDumpSamples()
    {
        return maxThreadDumpSamples;
    }

    public int getMaxThreadDumpSamplesWritten()
    {
        return maxThreadDumpSamplesWritten;
    }
}
