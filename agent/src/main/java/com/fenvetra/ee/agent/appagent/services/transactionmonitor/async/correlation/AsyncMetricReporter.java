package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Ends async and end-to-end latency segments by counting down pending operations, and reports
 * their metrics once a segment has ended. Either segment may be absent from a context, in which
 * case calls on it do nothing.
 */
public class AsyncMetricReporter
{

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async.AsyncMetricReporter");
    private final ComponentMetricReporter componentMetricReporter;
    private final TransactionMetricReporter transactionMetricReporter;
    private final ITransactionMonitor txMonitor;

    public AsyncMetricReporter(ComponentMetricReporter componentMetricReporter, TransactionMetricReporter transactionMetricReporter) {
        // Uses the monitor held by TransactionMonitoringService at construction time; the
        // three-argument constructor lets a different monitor be supplied.
        this(componentMetricReporter, transactionMetricReporter, TransactionMonitoringService.getTransactionMonitor());
    }

    public AsyncMetricReporter(ComponentMetricReporter componentMetricReporter, TransactionMetricReporter transactionMetricReporter, ITransactionMonitor txMonitor) {
        this.componentMetricReporter = componentMetricReporter;
        this.transactionMetricReporter = transactionMetricReporter;
        this.txMonitor = txMonitor;
    }

    /**
     * If an async segment exists for this execution and async processing time is reported, this stops that segment.
     * If an end to end latency segment exists for this execution, this stops that segment.
     */
    public void endAllSegments(TransactionIdentificationContext context)
    {
        // The async segment is only touched when async processing time reporting is on, but the
        // end-to-end latency segment is always ended.
        if (TransactionMonitoringService.shouldReportAsyncProcessingTime)
        {
            endAsyncSegment(context);
        }
        endE2eLatencySegment(context);
    }

    /**
     * Reports metrics for both the async segment and the e2e latency segment, if they exist.
     *
     * @param segmentEnded - true if the segments have ended and metrics should be reported, false otherwise
     */
    public void reportAllMetrics(TransactionIdentificationContext context, boolean segmentEnded)
    {
        // Same gating as endAllSegments, so the two stay paired: a segment ended there is reported
        // here under the same flag.
        if (TransactionMonitoringService.shouldReportAsyncProcessingTime)
        {
            reportAsyncSegmentMetrics(context, segmentEnded);
        }
        reportEteLatencySegmentMetrics(context, segmentEnded);
    }

    /**
     * Attempts to stop the presently registered async segment.
     *
     * @return true if the segment was ended, false otherwise.
     */
    public boolean endAsyncSegment(TransactionIdentificationContext context)
    {
        //grab the async segment associated with the given item
        final AsyncTimestamp asyncTimestamp = context.getAsyncTimestamp();
        //if non-null, attempt to stop it
        if (asyncTimestamp != null)
        {
            // Async segments always decrement by one; only the end-to-end latency path can force
            // the count to zero.
            return endSegment(asyncTimestamp, false);
        }
        return false;
    }

    /**
     * Reports the associated metrics of the async segment for the given item.
     * The call will not have any impact on the data if the segment does not exist for the given item.
     */
    public void reportAsyncSegmentMetrics(TransactionIdentificationContext context, boolean segmentEnded)
    {
        //grab the async segment associated with the given item
        final AsyncTimestamp asyncTimestamp = context.getAsyncTimestamp();
        //if it exists, report metrics
        if (asyncTimestamp != null)
        {
            reportSegmentMetrics(context, asyncTimestamp, segmentEnded);
        }
    }

    /**
     * Attempts to stop the presently registered e2e latency segment.
     *
     * @return true if the segment was ended, false otherwise.
     */
    public boolean endE2eLatencySegment(TransactionIdentificationContext context)
    {
        return endE2eLatencySegment(context, false);
    }

    /**
     * Attempts to stop the presently registered e2e latency segment.
     *
     * @param decrementCountToZero if true, sets the count of operations to be zero no matter what value it previously had
     * @return true if the segment was ended, false otherwise.
     */
    public boolean endE2eLatencySegment(TransactionIdentificationContext context, boolean decrementCountToZero)
    {
        //grab the e2e latency segment associated with the given item
        final ETELatencyTimestamp ETELatencyTimestamp = context.getETELatencyTimestamp();
        //if non-null, attempt to stop it
        if (ETELatencyTimestamp != null)
        {
            return endSegment(ETELatencyTimestamp, decrementCountToZero);
        }
        return false;
    }

    /**
     * Reports the associated metric for e2e latency for the given item.
     * The call will not have any impact on the data if the segment does not exist for the given item.
     */
    public void reportEteLatencySegmentMetrics(TransactionIdentificationContext context, boolean segmentEnded)
    {
        //grab the e2e latency segment associated with the given item
        final ETELatencyTimestamp ETELatencyTimestamp = context.getETELatencyTimestamp();
        //if it exists, report metrics
        if (ETELatencyTimestamp != null)
        {
            reportSegmentMetrics(context, ETELatencyTimestamp, segmentEnded);
        }
    }

    /**
     * Decrements the number of pending operations for the given asyncTimestamp.
     * If the number of pending operations ends up at 0, the segment end callback is invoked.
     *
     * @param asyncTimestampBase the async timestamp in question
     * @return true if this operation ended the async segment, false otherwise
     */
    private boolean endSegment(AAsyncTimestampBase asyncTimestampBase, boolean decrementCountToZero)
    {
        // Forcing to zero ends the segment on this call whatever the count was, e.g. a count of 3
        // becomes 0 rather than 2.
        int pendingOperations = decrementCountToZero ? asyncTimestampBase.decrementToZeroAndGet() : asyncTimestampBase.decrementAndGet();
        logger.debugParams("Decremented pending operations on async timestamp with start time {}. Pending count now {}.", asyncTimestampBase.getBeginOnNodeTimestamp(),
                pendingOperations);

        //if, after decrementing this counter, we're at 0, then the segment has ended
        if (pendingOperations == 0)
        {
            //segment callback
            return asyncTimestampBase.onSegmentEnd(txMonitor);
        }
        // Operations remain pending, so a later call is expected to bring the count to 0 and end
        // the segment.
        return false;
    }

    /**
     * Reports metrics for the given segment if it has ended.
     *
     * @param txContext the transaction context
     * @param asyncTimestampBase the timestamp to obtain data for
     * @param segmentEnded true if the segment has ended
     */
    private void reportSegmentMetrics(TransactionIdentificationContext txContext, AAsyncTimestampBase asyncTimestampBase, boolean segmentEnded)
    {
        // Metrics are reported only for ended segments; callers pass the result of the matching
        // end call so a segment is reported by the thread that ended it.
        if (segmentEnded)
        {
            asyncTimestampBase.reportProcessingTime(transactionMetricReporter, componentMetricReporter, txMonitor, txContext);
        }
        else
        {
            // Not an error: this thread did not finish the segment, so another thread with the
            // last pending operation reports it.
            logger.traceParams("This thread will not report metrics because segment has not ended, this means there are still pending operations and yet reportSegmentMetrics has been invoked");
        }
    }

}
