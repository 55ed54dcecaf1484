package com.fenvetra.ee.util.spi;

/**
 * Reads thread CPU, blocked and waited times, where the JVM supports them.
 */
public interface IThreadManagementBeanProvider
{
    /**
     * Measures what 1000 CPU time reads cost and says whether that stays within the budget, so
     * CPU time capture may be turned on.
     */
    public boolean measureCPUTimeCaptureOverHeadAndDetermineIfToEnable(int budgetInMillisFor1000Calls);

    /** CPU time of the current thread, in nanoseconds, or 0 when not available. */
    public long getCpuTime();

    /** Blocked and waited times of the current thread. */
    public void setBlockAndWaitTime(BlockAndWaitTimeSettable receiver);

    /**
     * This form and setBlockWaitAndCpuTime read ownerThread rather than the current thread; the
     * second also reports that thread's CPU time.
     */
    public void setBlockAndWaitTime(Thread ownerThread, BlockAndWaitTimeSettable receiver);

    public void setBlockWaitAndCpuTime(Thread ownerThread, BlockAndWaitTimeSettable receiver);

    public boolean isThreadContentionMonitoringEnabled();

    public void enableThreadContentionMonitoring(boolean value);
}
