/*
 * Each call stores its sample for the next call, so a result needs two samples with increasing
 * timestamps; the first call, or a timestamp that does not increase, returns NO_RESULT (-1).
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Computes the JVM process cpu usage percent from successive samples of process cpu time.
 */
public final class CPUProcessUsagePercentCounter {

    public static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.CPUProcessUsagePercentCounter");

    protected static final int NO_RESULT = -1;

    private final int nProcessors;

    private long prevTimeStampMs=-1;
    private long prevProcessCpuTimeNs=-1;

    public CPUProcessUsagePercentCounter(int nProcessors) {
        this.nProcessors = nProcessors;
    }

    public long updateCPUUsage(long currentTimeStampMs, long currentProcessCpuTimeNs) {
        long cpuUsageResult = NO_RESULT;

        if (prevTimeStampMs > 0 && currentTimeStampMs > prevTimeStampMs) {
            long elapsedTimeMs = currentTimeStampMs-prevTimeStampMs;
            long elapsedCpuNs = currentProcessCpuTimeNs-prevProcessCpuTimeNs;

            // Percent of all processors: nanoseconds divided by milliseconds times 10000. Example:
            // 1,000,000,000 ns of cpu over 1000 ms on 2 processors gives 1e9 / (10000 * 1000 * 2)
            // = 50.
            float cpuUsage = ((float) elapsedCpuNs) / (10000.0f * elapsedTimeMs * nProcessors);
            if (cpuUsage >= 100){
                //if cpU is 100% or greater,
                //lets just say 99% as our top limit
                cpuUsage = 99;
            }

            // Calculate the result.
            long _cpuUsage = Math.round(cpuUsage);
            cpuUsageResult = _cpuUsage;


            if(logger.isDebugEnabled()){
                logger.debug("Reporting Cpu Usage [" + cpuUsage + "], rounded [" + _cpuUsage + "], elapsedCpuNs[" + elapsedCpuNs + "], elapsedTimeMs["+elapsedTimeMs+"]");
            }
        }

        // Stored even when no result was produced, so the next call measures from this sample.
        prevTimeStampMs = currentTimeStampMs;
        prevProcessCpuTimeNs = currentProcessCpuTimeNs;

        return cpuUsageResult;
    }

}
