/*
 * Accumulates the count, total, minimum, maximum and error count of reported durations, then
 * pushes them to a GeneralPerformanceDataHolder's aggregators on flush. The elapsedTimeNanos flag
 * says whether values are nanoseconds, in which case they are reported both raw and converted to
 * milliseconds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.GeneralPerformanceDataHolder;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;

public class MetricDataHolder
{
    private final GeneralPerformanceDataHolder perfHolder;
    
    private long count = 0;
    private long timeTaken = 0;
    /**
     * Starts at Long.MAX_VALUE so the first report always replaces it; getMin maps the untouched
     * value to 0.
     */
    private long min = Long.MAX_VALUE;
    private long max = 0;
    private long errors = 0;
    private final boolean elapsedTimeNanos;

    public boolean isElapsedTimeNanos()
    {
        return elapsedTimeNanos;
    }

    public MetricDataHolder(GeneralPerformanceDataHolder perfHolder, boolean isElapsedTimeInNanos)
    {
        this.perfHolder = perfHolder;
        this.elapsedTimeNanos = isElapsedTimeInNanos;
    }

    /**
     * Example: reports 5, 3 and 9 give count 3, timeTaken 17, min 3 and max 9.
     */
    public void report(long value, boolean isError)
    {
        this.timeTaken += value;
        this.count += 1;
        this.min = value < min ? value : min;
        this.max = value > max ? value : max;
        if (isError)
        {
            this.errors += 1;
        }
    }

    /**
     * Nothing here resets the totals, so a later flush reports the same values again plus anything
     * reported since.
     */
    public void flushMetrics()
    {
        flushMetrics(perfHolder);
    }

    protected void flushMetrics(GeneralPerformanceDataHolder perfHolder)
    {
        // A null holder makes the flush report nothing.
        if ( perfHolder != null )
        {
            if (this.elapsedTimeNanos)
            {
                // Nanosecond totals are reported twice: in nanoseconds, and converted to
                // milliseconds for the millisecond aggregator. Min and max are converted the same
                // way.
                perfHolder.getAvgResponseTimeInNanosAggregator().report(timeTaken, count, this.getMin(), max);
                // also report the total in milliseconds
                perfHolder.getAvgResponseTimeAggregator().report(ClockUtilsHelper.convertNanoSecstoMilliSecs(timeTaken), count, ClockUtilsHelper.convertNanoSecstoMilliSecs(this.getMin()), ClockUtilsHelper.convertNanoSecstoMilliSecs(max));
            }
            else
            {
                // Values are passed through unchanged, as milliseconds.
                perfHolder.getAvgResponseTimeAggregator().report(timeTaken, count, this.getMin(), max);
            }
            // The call count is reported even when it is zero, while errors are reported only when
            // at least one occurred.
            perfHolder.getCallsPerMinAggregator().report(this.count);

            if (errors > 0) {
                perfHolder.getErrorsPerMinAggregator().report(errors);
            }
        }
    }
    
    private long getMin()
    {
        // With no reports, the flush sends min 0 instead of Long.MAX_VALUE.
        return this.min==Long.MAX_VALUE ? 0:this.min;
    }
}
