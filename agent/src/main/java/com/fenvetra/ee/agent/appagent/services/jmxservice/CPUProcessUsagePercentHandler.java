/*
 * Feeds each cpu time sample into a CPUProcessUsagePercentCounter and reports the resulting
 * percent through an AVERAGE-rollup reporter, which JMXMetricReporter creates once at
 * construction.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporter;

public class CPUProcessUsagePercentHandler implements ICPUProcessUsagePercentHandler {
    private final IMetricReporter avgCpuUsageReporter;
    private final CPUProcessUsagePercentCounter counter;

    public CPUProcessUsagePercentHandler(IMetricHandler metricService, JMXMetricReporter jmxMetricReporter, int nProcessors) {
        // The reporter may be null if creation failed, and results are then not reported.
        this.avgCpuUsageReporter = jmxMetricReporter.createJVMCpuUsageReporter("JVM|Process CPU Usage %", metricService);
        // Counter state lives in each handler, so consecutive samples must go through the same
        // instance.
        this.counter = new CPUProcessUsagePercentCounter(nProcessors);
    }

    public void updateCPUUsage(long currentTimeStampMs, long currentProcessCpuTimeNs) {
        long result = counter.updateCPUUsage(currentTimeStampMs, currentProcessCpuTimeNs);
        // The first sample, any sample whose timestamp does not advance, and a missing reporter
        // all report nothing.
        if (result != CPUProcessUsagePercentCounter.NO_RESULT && this.avgCpuUsageReporter != null) {
            this.avgCpuUsageReporter.report(result);
        }
    }

}
