/*
 * Measures how long an asynchronous segment ran on this node and reports that duration as business
 * transaction and component metrics. onSegmentEnd records the end time and derives timeTaken from
 * the begin timestamp held by the base class. reportProcessingTime must come after it, because it
 * throws while the end timestamp still holds -1. The base class guards isOkToEnd and isOkToReport
 * make a repeated end or report call return early, as the log messages in those branches show.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.ArrayList;

public class AsyncTimestamp extends AAsyncTimestampBase {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async.AsyncTimestamp");
    private static final String TYPE = ReflectionUtility.getClassSimpleName(AsyncTimestamp.class);

    /**
     * Hands both begin timestamps and the configuration channel to the base class; the channel
     * later supplies the component ID that keys the async counter.
     */
    public AsyncTimestamp(long beginTimestamp,
                          String skewAdjustedBeginTimestamp,
                          IConfigurationChannel configChannel) {
        super(beginTimestamp, skewAdjustedBeginTimestamp, configChannel, 1);
    }

    @Override
    public boolean onSegmentEnd(ITransactionMonitor txMonitor) {
        // A false guard means the segment was already ended, so the end time and timeTaken stay as
        // first recorded.
        if (!isOkToEnd()) {
            logger.debugParams("onSegmentEnd already called for AsyncTimestamp {}", this);
            return false;
        }
        setEndTimestamp(ClockUtils.getCurrentTime());
        // Must follow setEndTimestamp, because calculateTimeTaken reads the end timestamp just
        // stored.
        timeTaken = calculateTimeTaken();
        return true;
    }

    /**
     * Returns end minus beginOnNodeTimestamp in the clock's units, e.g. a begin of 1000 and an end
     * of 1250 give 250; returns -1 while no end is set.
     */
    private long calculateTimeTaken() {
        // -1 marks an end timestamp that has not been set yet
        if (endTimestamp.get() == -1L) {
            return -1L;
        }

        return endTimestamp.get() - this.beginOnNodeTimestamp;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void reportProcessingTime(TransactionMetricReporter transactionMetricReporter,
                                     ComponentMetricReporter componentMetricReporter,
                                     ITransactionMonitor txMonitor,
                                     TransactionIdentificationContext context) {

        if (!isOkToReport()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Couldn't set metricReported flag on TIC " + context.hashCode() + "; returning");
            }
            return;
        }

        // A guard that passes before onSegmentEnd has run is rejected with an exception rather
        // than reporting nothing.
        if (endTimestamp.get() == -1L) {
            throw new IllegalStateException("endTimestamp should not be -1. It means the segment has not ended when reportProcessingTime is invoked.");
        }

        // Checked after the guard and the end check, so those two checks run even when async
        // reporting is switched off globally.
        if (!TransactionMonitoringService.shouldReportAsyncProcessingTime) {
            return;
        }

        AgentBusinessTransaction bt = context.getBusinessTransaction();
        if (logger.isDebugEnabled()) logger.debug("Async timestamp for TIC " + context.hashCode() + ": " + this);
        if (null != bt) {
            // Zero or negative durations are skipped, as is a context with no business
            // transaction.
            if (timeTaken > 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Reporting " + timeTaken + " ms for async processing time for BT [" + bt.getId() + "]");
                }
                // Copies the caller chain so dropping its last link leaves the context's own chain
                // as it was, e.g. [A, B, C] becomes [A, B] for the counter key; an empty chain
                // stays empty.
                ArrayList<ComponentLink> callerList = new ArrayList<ComponentLink>(context.getCallerChain());
                if (callerList.size() > 0) {
                    CollectionHelper.removeAt(callerList, callerList.size() - 1);
                }
                final long reportingComponentID = this.configChannel.getComponentID();
                BTPerformanceCounter asyncCounter = new BTPerformanceCounter(reportingComponentID, BTPerformanceCounterType.AVERAGE_ASYNC_PROCESSING_TIME, callerList);
                // The same duration goes to both the per-transaction counter and the component
                // total.
                transactionMetricReporter.reportTimeTaken(bt, asyncCounter, timeTaken);
                componentMetricReporter.reportAsyncProcessingTime(timeTaken);
            }
        }
    }

    @Override
    public IADLogger getLogger() {
        return logger;
    }
}
