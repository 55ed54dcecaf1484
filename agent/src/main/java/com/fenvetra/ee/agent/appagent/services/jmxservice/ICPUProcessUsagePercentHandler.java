/*
 * Takes paired samples: a timestamp in milliseconds and process cpu time in nanoseconds.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

public interface ICPUProcessUsagePercentHandler {
    public void updateCPUUsage(long currentTimeStampMs, long currentProcessCpuTimeNs);
}
