/*
 * Periodic task that aggregates all raw metrics, stamps them with a skew-adjusted, minute-rounded
 * timeslice time and hands them to the metric reporter. It runs only when the service allows
 * aggregation and at least 15 seconds have passed since the last aggregation. Observers are told
 * when each run begins and ends. If the controller time skew snapshot changes during a run, the
 * task caches the new snapshot and asks the service to reschedule it.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricsForTimeslice;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.RawMetrics;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.ControllerTimeSkewSnapshot;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.Date;
import java.util.Observable;

class MetricAggregator extends Observable implements IAgentRunnable {

    private static final int minTimeBetweenAggregationInMillis = 15000;
    private static final long METRIC_TIMESTAMP_ADJUSTMENT_FACTOR = 60000L;

    private final MetricGenerationService mgs;
    /**
     * Long.MIN_VALUE lets the first run pass the interval check, since adding 15,000 to it stays
     * far below any clock value. The field is updated only after aggregateAll returns, so a failed
     * aggregation does not delay the next try.
     */
    private long lastAggregatedTime = Long.MIN_VALUE;

    private ControllerTimeSkewSnapshot cachedSkewSnapshot = null;

    MetricAggregator(MetricGenerationService mgs) {
        this.mgs = mgs;
        this.cachedSkewSnapshot = mgs.getSkewHandler().getTimeSkewSnapshot();
    }

    public void run() {

        ILogger mgsLogger = mgs.getLogger();

        if (mgs.isBlockMetricDataAggregation()) {
            mgsLogger.trace("MetricGenerationService is disabled");
            return;
        }


        if (!mgs.isMetricDataAggregation()) {
            mgsLogger.debug("Metric aggregation is disabled");
            return;
        }
        // Example: with the last aggregation at 100,000 ms, a run at 110,000 returns at once and
        // one at 115,000 proceeds.
        if (ClockUtils.getCurrentTime() < (lastAggregatedTime + minTimeBetweenAggregationInMillis)) {
            return;
        }

        // Both snapshots are read before aggregating, so a skew change can be detected once the
        // run ends.
        ControllerTimeSkewSnapshot oldSnapshot = this.cachedSkewSnapshot;
        ControllerTimeSkewSnapshot latestSnapshot = mgs.getSkewHandler().getTimeSkewSnapshot();

        try {
            //METRIC_AGGREGATOR_RUN_BEGIN
            setChanged();
            notifyObservers(MetricGenerationService.METRIC_AGGREGATOR_RUN_BEGIN);

            RawMetrics metrics = mgs.getMetricAggregatorFactory().
                    aggregateAll(0, mgsLogger);

            long currentTime = ClockUtils.getCurrentTime();
            lastAggregatedTime = currentTime;
            // Uses the cached snapshot, so a newly seen skew affects timestamps only from the next
            // run on. The result is moved back 60,000 ms and rounded to the minute, which dates
            // the slice about one minute before the adjusted current time.
            long skewAdjustedTimesliceStartTimestamp = this.cachedSkewSnapshot.adjustForSkew(currentTime);
            skewAdjustedTimesliceStartTimestamp -= METRIC_TIMESTAMP_ADJUSTMENT_FACTOR;
            Date timestamp = ClockUtilsHelper.getDateRoundedToMinute(skewAdjustedTimesliceStartTimestamp);

            if (mgsLogger.isDebugEnabled()) {
                mgsLogger.debug("Running Metric Aggregator at agent time: "+ ClockUtils.getFormattedTime() +" metric timestamp: " + timestamp + " current time: " + currentTime + " skewed current time: " + skewAdjustedTimesliceStartTimestamp);
            }

            if (mgsLogger.isTraceEnabled()) {
                mgsLogger.trace("MetricAggregator :: Putting " + metrics.getRegisteredMetrics().length + " registered metrics and " + metrics.getUnregisteredMetrics().length + " unregistered metrics to publish queue for the timeslice.");
            }

            mgs.getMetricReporter().collectMetrics(new MetricsForTimeslice(timestamp, metrics));
        } catch (Throwable e) {
            mgsLogger.error("Error aggregating metrics", e);
        } finally {
            // Sits in finally so observers always get the end signal after BEGIN, even when
            // aggregation throws.
            setChanged();
            notifyObservers(MetricGenerationService.METRIC_AGGREGATOR_RUN_END);

            // Runs after an exception as well, so a skew change still triggers rescheduling.
            if (!oldSnapshot.equals(latestSnapshot)) {
                this.cachedSkewSnapshot = latestSnapshot;
                mgs.rescheduleAggregatorTask(latestSnapshot);
            }
        }
    }

    /**
     * Lets the next run skip the 15-second interval check.
     */
    protected void clearLastAggregatedTime() {
        this.lastAggregatedTime = Long.MIN_VALUE;
    }
}
