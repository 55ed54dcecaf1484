package com.fenvetra.ee.util.spi;

/**
 * Receives a thread's blocked time, waited time and CPU time (as reported by the thread MXBean)
 * from an IThreadManagementBeanProvider.
 */
public interface BlockAndWaitTimeSettable
{
    public void setBlockWaitAndCpuTimestamps(long blockTimestamp, long waitTimestamp, long cpuTimestamp);
}
