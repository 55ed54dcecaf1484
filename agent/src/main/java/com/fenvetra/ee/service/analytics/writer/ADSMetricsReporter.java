/*
 * Periodically pushes analytics writer statistics into an AnalyticsMetricsHolder. The WriterMaster
 * and AnalyticsCollectorFactory arrive through setters and are read by a task that the scheduler
 * runs every 30 seconds, starting at once; until both are set, or after shutDown clears them, each
 * run returns without reporting. The task turns the writer's cumulative counters into per-interval
 * deltas, while latency, queue depth, sink count and collector count are reported as current
 * values. schedule() and shutDown() are synchronized so restarting and stopping do not interleave.
 */
package com.fenvetra.ee.service.analytics.writer;

import com.fenvetra.ee.agent.appagent.services.analytics.AnalyticsCollectorFactory;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.service.analytics.AnalyticsMetricsHolder;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

public class ADSMetricsReporter {
    private static final long REPORTING_INTERVAL_IN_SEC = 30;

    private static final IADLogger LOGGER = ADLoggerFactory.getLogger("com.fenvetra.analytics.ADSMetricsReporter");
    private final AnalyticsMetricsHolder analyticsMetricsHolder;
    private final IAgentScheduledThreadPoolExecutor analyticsMetricScheduler;
    private volatile IAgentScheduledFuture metricsReporterTask;
    /**
     * Volatile so the scheduler thread running the task sees values set or cleared on other
     * threads by the setters and shutDown.
     */
    private volatile WriterMaster writerMaster;
    private volatile AnalyticsCollectorFactory analyticsCollectorFactory;

    private volatile WriterMasterMetricsReporterTask writerMasterMetricsReporterTask;

    public ADSMetricsReporter(AnalyticsMetricsHolder analyticsMetricsHolder, IAgentScheduledThreadPoolExecutor analyticsMetricScheduler) {
        this.analyticsMetricsHolder = analyticsMetricsHolder;
        this.analyticsMetricScheduler = analyticsMetricScheduler;
    }

    public synchronized void schedule() {
        if (analyticsMetricsHolder != null && analyticsMetricScheduler != null) {
            // Cancels any earlier task before replacing it; this also clears the writer and
            // factory, so they must be set again before reports resume.
            if (metricsReporterTask != null) {
                shutDown();
            }
            // A fresh task starts with zero baselines, so its first run reports the full running
            // totals.
            this.writerMasterMetricsReporterTask = new WriterMasterMetricsReporterTask();
            metricsReporterTask = analyticsMetricScheduler.scheduleAtFixedRate(writerMasterMetricsReporterTask, 0L, REPORTING_INTERVAL_IN_SEC, AgentTimeUnit.SECONDS);
        }
        LOGGER.info("Started ADS metrics reporter with reporting interval [" + REPORTING_INTERVAL_IN_SEC + "] seconds.");
    }

    public void setWriterMaster(WriterMaster writerMaster) {
        this.writerMaster = writerMaster;
    }

    public void setAnalyticsCollectorFactory(AnalyticsCollectorFactory analyticsCollectorFactory) {
        this.analyticsCollectorFactory = analyticsCollectorFactory;
    }

    public synchronized void shutDown() {
        this.writerMaster = null;
        this.analyticsCollectorFactory = null;
        if (metricsReporterTask != null) {
            metricsReporterTask.cancel(true);
            LOGGER.info("Stopped ADS metrics reporter");
        }
    }

    private class WriterMasterMetricsReporterTask implements IAgentRunnable {
        /**
         * Totals seen at the previous run; each getter below reports the difference from these and
         * then stores the new total.
         */
        long lastTotalMsgSentCount = 0L;
        long lastTotalSendErrors = 0L;
        long lastTotalDroppedMsgsQueueFull = 0L;
        long lastTotalDroppedMsgsSizeExceeded = 0L;

        public void run() {
            // Skips the whole pass when a dependency is missing, which is the case before the
            // setters are called or after shutDown; the baselines stay untouched.
            if (analyticsMetricsHolder==null || writerMaster==null || analyticsCollectorFactory==null) {
                return;
            }
            analyticsMetricsHolder.reportMsgSent(getMsgSentCountToReport());
            analyticsMetricsHolder.reportMsgSendError(getMsgSendErrorsToReport());
            analyticsMetricsHolder.reportMsgLatency(writerMaster.getAvgLatency());
            analyticsMetricsHolder.reportMsgDroppedQueueFull(getDroppedMsgsQueueFullToReport());
            analyticsMetricsHolder.reportMsgDroppedSizeExceeded(getDroppedMsgsSizeExceededToReport());
            analyticsMetricsHolder.reportMsgPendingInQueue(writerMaster.getNumPendingMessages());
            analyticsMetricsHolder.reportSinkWritersCount(writerMaster.getNumRunningSinks());
            analyticsMetricsHolder.reportAnalyticsCollectorsCount(analyticsCollectorFactory.getCollectorsInUse());
        }

        private long getMsgSentCountToReport() {
            long totalNumOfMsgSent = writerMaster.getNumSentMessages();
            // If the total is 150 and the last total was 100, 50 is reported; if the total has
            // dropped to 20, as after a counter reset, the difference would be negative, so the
            // whole 20 is reported instead.
            long numMsgsSent = (totalNumOfMsgSent >= lastTotalMsgSentCount) ? totalNumOfMsgSent - lastTotalMsgSentCount : totalNumOfMsgSent;
            lastTotalMsgSentCount = totalNumOfMsgSent;
            return numMsgsSent;
        }

        private long getMsgSendErrorsToReport() {
            long totalNumSendErrors = writerMaster.getNumSendErrors();
            long numSendErrors = (totalNumSendErrors >= lastTotalSendErrors) ? totalNumSendErrors - lastTotalSendErrors : totalNumSendErrors;
            lastTotalSendErrors = totalNumSendErrors;
            return numSendErrors;
        }

        private long getDroppedMsgsQueueFullToReport() {
            long totalDroppedMsgs = writerMaster.getNumDroppedMsgsQueueFull();
            long numDroppedMsgs = (totalDroppedMsgs >= lastTotalDroppedMsgsQueueFull) ? totalDroppedMsgs - lastTotalDroppedMsgsQueueFull : totalDroppedMsgs;
            lastTotalDroppedMsgsQueueFull = totalDroppedMsgs;
            return numDroppedMsgs;
        }

        private long getDroppedMsgsSizeExceededToReport() {
            long totalDroppedMsgs = writerMaster.getNumDroppedMsgsSizeExceeded();
            long numDroppedMsgs = (totalDroppedMsgs >= lastTotalDroppedMsgsSizeExceeded) ? totalDroppedMsgs - lastTotalDroppedMsgsSizeExceeded : totalDroppedMsgs;
            lastTotalDroppedMsgsSizeExceeded = totalDroppedMsgs;
            return numDroppedMsgs;
        }
    }

    /**
     * Runs one reporting pass on the caller's thread using the task from the latest schedule()
     * call, so it shares and advances the same delta baselines as the scheduled runs.
     */
    public void executeReporterTask() {
        writerMasterMetricsReporterTask.run();
    }
}
