/*
 * Measures the CPU, block and wait time a transaction consumes between a start and a stop call,
 * adds up network and disk byte counts, and reports all of them through the transaction monitor's
 * metric reporter. Callers run startResourceMonitoring, then stopResourceMonitoring, then
 * reportMetrics, and two boolean flags make start and stop each take effect at most once. CPU and
 * block/wait readings come from the thread management provider, either injected or taken from the
 * factory. Multi-threaded transactions never get CPU or block/wait figures, but their byte counts
 * are still reported.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.resource.ThreadManagementBeanProviderFactory;
import com.fenvetra.ee.util.spi.BlockAndWaitTimeSettable;
import com.fenvetra.ee.util.spi.IThreadManagementBeanProvider;

import java.util.List;

/**
 * Tracks the CPU, block, wait and I/O usage of a transaction and reports
 * them as business transaction metrics.
 */
public class ResourceConsumptionHandler
{
    /**
     * Lets messages about CPU time exceeding wall-clock time go to their own logger, apart from
     * the general logger below.
     */
    public static final String INCONSISTENCY_LOGGER_CONTEXT = "com.fenvetra.inconsistency.ResourceConsumptionHandler";

    private static final IADLogger inconsistencyLogger = ADLoggerFactory.getLogger(INCONSISTENCY_LOGGER_CONTEXT);

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ResourceConsumptionHandler");

    private final ITransactionMonitor txMonitor;

    private final AgentBusinessTransaction transaction;
    
    private final ICurrentTransactionContext context;

    private final List<ComponentLink> callerChain;

    /**
     * CPU reading taken at start; it has meaning only while cpuStartTimeSet is true.
     */
    private long cpuStartTimeNanos;

    /**
     * Stop reading minus start reading; reportMetrics clamps it to 0 if it is negative.
     */
    private long totalCpuTimeNanos;

    /**
     * Two elements, index 0 blocked and index 1 waited; null when block/wait monitoring was off at
     * capture time or start never captured.
     */
    private long[] blockAndWaitTimesStart;

    /**
     * Same layout as the start array; block/wait is reported only when both arrays are non-null.
     */
    private long[] blockAndWaitTimesEnd;

    /**
     * The four byte counters are summed by the public reportX(int) methods and sent only when
     * positive.
     */
    private int networkBytesRead;

    private int networkBytesWritten;

    private int diskBytesRead;

    private int diskBytesWritten;
    
    /**
     * With totalCpuTimeSet below, this guard keeps a repeated call from overwriting an earlier
     * reading.
     */
    private boolean cpuStartTimeSet;

    private boolean totalCpuTimeSet;
    
    private final IThreadManagementBeanProvider calc;

    public ResourceConsumptionHandler(ITransactionMonitor txMonitor, AgentBusinessTransaction transaction, 
        ICurrentTransactionContext context, List<ComponentLink> callerChain)
    {
        // Uses the provider supplied by the factory.
        this(txMonitor, transaction, context, callerChain, ThreadManagementBeanProviderFactory.getThreadManagementBeanProvider());
    }
    
    /**
     * Lets tests pass in a stub provider.
     */
    @VisibleForTesting
    protected ResourceConsumptionHandler(ITransactionMonitor txMonitor, AgentBusinessTransaction transaction,
            ICurrentTransactionContext context, List<ComponentLink> callerChain, IThreadManagementBeanProvider calc)
    {
        this.txMonitor = txMonitor;
        this.transaction = transaction;
        this.context = context;
        this.callerChain = callerChain;
        this.calc = calc;
        
        cpuStartTimeSet = false;
        totalCpuTimeSet = false;
    }

    /**
     * Records the starting CPU time and block/wait timestamps.
     */
    public void startResourceMonitoring()
    {
        // Only the first start counts, so the CPU baseline is never replaced; multi-threaded
        // transactions are never measured.
        if (cpuStartTimeSet || context.isMultiThreadedTransaction())
        {
            return;
        }
        else
        {
            // All three conditions must hold; otherwise cpuStartTimeSet stays false and both stop
            // and the CPU part of reportMetrics do nothing.
            if (txMonitor.isBTCpuTimeMonitoringEnabled() && isFullSnapshot() && transaction.isCPUTimeCaptureEnabled())
            {
                cpuStartTimeNanos = calc.getCpuTime();
                cpuStartTimeSet = true;
                // The block/wait snapshot is taken only together with the CPU start, and it may be
                // null.
                blockAndWaitTimesStart = getBlockAndWaitTimestamps();
                logger.debugParams("cpuStartTimeNanos in startResourceMonitoring() is {}", new Object[]{cpuStartTimeNanos});
            }
            return;
        }
    }

    /**
     * A full snapshot means a snapshot exists and the in-flight checker has not marked the
     * transaction slow.
     */
    private boolean isFullSnapshot()
    {
        return context.getSnapshot() != null && context.isMarkedSlowByInflightChecker() == false;
    }

    /**
     * Records the CPU time consumed since the start and the ending
     * block/wait timestamps.
     */
    public void stopResourceMonitoring()
    {
        // Stop needs a prior successful start and records only once.
        if(!cpuStartTimeSet || totalCpuTimeSet || context.isMultiThreadedTransaction())
        {
            return;
        }

        // CPU time consumed since startResourceMonitoring()
        totalCpuTimeNanos = calc.getCpuTime() - cpuStartTimeNanos;
        totalCpuTimeSet = true;
        
        // Both this snapshot and the start snapshot are needed, because the report subtracts one
        // from the other.
        blockAndWaitTimesEnd = getBlockAndWaitTimestamps();
    }

    /**
     * Static, so it is shared by all instances: the warn-level message appears once per class
     * load, while the debug message is logged on every occurrence.
     */
    private static boolean loggedInconsistencyOnce = false;

    /**
     * Reports the collected CPU, block/wait and I/O metrics.
     */
    public void reportMetrics(int timeTaken)
    {
        // Example: a start reading of 5,000,000 and a stop reading of 4,000,000 give -1,000,000,
        // which is logged and then reported as 0.
        if (totalCpuTimeSet && !context.isMultiThreadedTransaction())
        {
            if (totalCpuTimeNanos < 0)
            {
                String res = "totalCpuTimeNanos value is " + Long.toString(totalCpuTimeNanos)
                        + ".  cpuStartTimeNanos is " + Long.toString(cpuStartTimeNanos);
                
                // Logged at trace level for the .NET agent and at warn level otherwise.
                if (AgentProperties.getInstance().isDotNet())
                    logger.trace(res);
                else
                    logger.warn(res);
                
                totalCpuTimeNanos = 0;
                totalCpuTimeSet = true;
            }
            reportCPUMetrics(timeTaken);
        }

        // I/O counters are reported whether or not CPU was measured.
        reportNetworkRead();

        reportNetworkWrite();

        reportDiskRead();

        reportDiskWrite();
    }
    
    private void reportCPUMetrics(int timeTaken)
    {
        // timeTaken is in milliseconds. Example: 12,500,000 ns becomes 12 ms after truncation.
        // With timeTaken 10 the value is inconsistent, so neither CPU nor block/wait is reported.
        // When timeTaken is 0 or less, CPU is reported as 0 and block/wait is still reported.
        if(timeTaken > 0)
        {
            // Dividing before the cast keeps the long-to-int narrowing to millisecond values.
            final int cpuTimeMillis = (int)(totalCpuTimeNanos/1000000);
            if(cpuTimeMillis > timeTaken)
            {
                // CPU time above wall-clock time is inconsistent, so it is logged instead of reported
                inconsistencyLogger.debugParams(
                    "Thread-CPU-Time: is higher than Total-BT-ResponseTime: CPU-Time Millis: {} Wall-clock-Time Millis: {}", new Object[]{cpuTimeMillis, timeTaken}); 
                if(!loggedInconsistencyOnce) {
                    inconsistencyLogger.warn("Thread-CPU-Time: is higher than Total-BT-ResponseTime: CPU-Time Millis: " +
                            cpuTimeMillis + " Wall-clock-Time Millis: " + timeTaken);
                    setLoggedInconsistencyOnce();
                }
            }
            else {
                reportCpuBlockAndWaitTimeTaken(cpuTimeMillis);
            }
        }
        else {
            reportCpuBlockAndWaitTimeTaken(0L);
        }
            
    }

    private static void setLoggedInconsistencyOnce() {
        loggedInconsistencyOnce = true;
    }

    /**
     * Returns null when block/wait monitoring is disabled; otherwise the provider fills the array
     * through the callback.
     */
    private long[] getBlockAndWaitTimestamps()
    {
        if (!txMonitor.isBTBlockWaitTimeMonitoringEnabled())
            return null;

        long[] vals = new long[2];
        calc.setBlockAndWaitTime(new MyBlockAndWaitTimeSettable(vals));
        return vals;
    }

    /**
     * Nanoseconds; this is 0 until stop runs or after a negative value has been clamped.
     */
    public long getCpuTimeTaken()
    {
        return totalCpuTimeNanos;
    }

    /**
     * Adds to the running total; the private no-argument overload below sends that total.
     */
    public void reportNetworkRead(int bytes)
    {
        networkBytesRead += bytes;
    }

    public void reportNetworkWrite(int bytes)
    {
        networkBytesWritten += bytes;
    }

    public void reportDiskRead(int bytes)
    {
        diskBytesRead += bytes;
    }

    public void reportDiskWrite(int bytes)
    {
        diskBytesWritten += bytes;
    }

    /**
     * The private no-argument overloads send each total under its counter type.
     */
    private void reportNetworkRead()
    {
        if (networkBytesRead > 0)
        {
            reportIO(BTPerformanceCounterType.NETWORK_BYTES_READ, networkBytesRead);
        }
    }

    private void reportNetworkWrite()
    {
        if (networkBytesWritten > 0)
        {
            reportIO(BTPerformanceCounterType.NETWORK_BYTES_WRITTEN, networkBytesWritten);
        }
    }

    private void reportDiskRead()
    {
        if (diskBytesRead > 0)
        {
            reportIO(BTPerformanceCounterType.DISK_BYTES_READ, diskBytesRead);
        }
    }

    private void reportDiskWrite()
    {
        if (diskBytesWritten > 0)
        {
            reportIO(BTPerformanceCounterType.DISK_BYTES_WRITTEN, diskBytesWritten);
        }
    }

    /**
     * Does nothing without a transaction; the counter is keyed by component ID, counter type and
     * caller chain, and the value is added to its occurrences.
     */
    @VisibleForTesting
    protected void reportIO(BTPerformanceCounterType counter, int value)
    {
        if (transaction != null)
        {
            long reportingComponentID = txMonitor.getConfigChannel().getComponentID();
            BTPerformanceCounter resourceCounter = BTPerformanceCounter.get(reportingComponentID, counter, callerChain);
            txMonitor.getTransactionMetricReporter().addToOccurrence(transaction, resourceCounter, value);
        }

    }

    /**
     * CPU is always reported here; block/wait is skipped if either snapshot is missing.
     */
    private void reportCpuBlockAndWaitTimeTaken(long cpuTime)
    {
        reportCPUTimeTaken(cpuTime);
        if (blockAndWaitTimesStart == null || blockAndWaitTimesEnd == null)
            return;
        
        reportBlockAndWaitTimeTaken(blockAndWaitTimesEnd[0] - blockAndWaitTimesStart[0], 
                blockAndWaitTimesEnd[1] - blockAndWaitTimesStart[1]);
    }

    /**
     * The parameter is in milliseconds and goes to the AVERAGE_CPU_USED counter.
     */
    private void reportCPUTimeTaken(long cputimeInMillis)
    {
        if (transaction != null)
        {
            TransactionMetricReporter transactionMetricReporter = txMonitor.getTransactionMetricReporter();
            long reportingComponentID = txMonitor.getConfigChannel().getComponentID();
            BTPerformanceCounter resourceCounter = BTPerformanceCounter.get(reportingComponentID, BTPerformanceCounterType.AVERAGE_CPU_USED, callerChain);
            transactionMetricReporter.reportTimeTaken(transaction, resourceCounter, cputimeInMillis);
        }
    }

    /**
     * Both counters share the same component ID and caller chain.
     */
    private void reportBlockAndWaitTimeTaken(long blockTime, long waitTime)
    {
        if (transaction != null)
        {
            // block time
            TransactionMetricReporter transactionMetricReporter = txMonitor.getTransactionMetricReporter();
            long reportingComponentID = txMonitor.getConfigChannel().getComponentID();
            BTPerformanceCounter resourceCounter = BTPerformanceCounter.get(reportingComponentID, BTPerformanceCounterType.AVERAGE_BLOCK_TIME, callerChain);
            transactionMetricReporter.reportTimeTaken(transaction, resourceCounter, blockTime);

            // wait time
            resourceCounter = BTPerformanceCounter.get(reportingComponentID, BTPerformanceCounterType.AVERAGE_WAIT_TIME, callerChain);
            transactionMetricReporter.reportTimeTaken(transaction, resourceCounter, waitTime);
        }
    }

    /**
     * Callback that copies blocked and waited into the caller's array; the cpuTime argument is not
     * stored.
     */
    static class MyBlockAndWaitTimeSettable implements BlockAndWaitTimeSettable {
        private final long[] values;

        public MyBlockAndWaitTimeSettable(long[] values) {
            this.values = values;
        }

        @Override
        public void setBlockWaitAndCpuTimestamps(long blocked, long waited, long cpuTime) {
            values[0] = blocked;
            values[1] = waited;
        }
    }
}
