/*
 * Base class for metric aggregators that sends each reported value either straight to the
 * subclass's _report or to a shared static background task. The choice depends on a process-wide
 * async mode, read from a system property when the class loads and changeable through
 * setMetricAsync. A metric listener, if set, sees every value before routing. isChanged returns
 * true for the first five calls after construction or after resetReportedIntervals, then returns
 * the flag that subclasses set and clear.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricListener;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.system.SystemUtils;

public abstract class AMetricAggregator implements IMetricAggregator
{
    /**
     * Whether all metrics can be asynchronous.
     * {@link MetricAsync#always} - Process metrics asynchronously.
     * {@link MetricAsync#never} - Process all metrics synchronously, this is the default mode.
     * {@link MetricAsync#sometimes} - Process metrics asynchronously only where the caller allows it.
     */
    private enum MetricAsync {always, never, sometimes};

    /**
     * Read once in the static initializer; later changes go through setMetricAsync.
     */
    private static final String ASYNC_METRICS_PROP_NAME = "appdynamics.async.all.metrics";

    /**
     * Whether all metrics for the node be done asynchronously.
     */
    private static MetricAsync asyncAllMetrics;

    private volatile boolean changed;

    /**
     * Counts isChanged calls during warmup, capped at warmupIntervals.
     */
    private int reportedIntervals = 0;

    private static final int warmupIntervals = 5;

    /**
     * Shared by every aggregator; while null, every report runs synchronously whatever the mode.
     */
    protected static IMetricAggregatorBackgroundTask backgroundTask;

    private IMetricListener metricListener = null;

    static {
        String asyncString = SystemUtils.getProperty(ASYNC_METRICS_PROP_NAME);
        try {
            asyncAllMetrics = parseMetricAsync(asyncString);
        } catch (IllegalArgumentException e) {
            // A bad property value does not fail class loading; it falls through to the default
            // below.
            asyncAllMetrics = null;
        }
        if (asyncAllMetrics == null) {
            asyncAllMetrics = MetricAsync.never;
        }
    }

    /**
     * A null input gives null rather than an exception, so callers can tell "not given" from a
     * real mode.
     */
    private static MetricAsync parseMetricAsync(String metricAsyncString) throws IllegalArgumentException {
        MetricAsync returnValue = null;
        if (metricAsyncString != null) {
            returnValue = EnumHelper.getEnum(MetricAsync.class, metricAsyncString);
        }
        return returnValue;
    }

    /**
     * A null string leaves the current mode unchanged, and an IllegalArgumentException from
     * parsing reaches the caller.
     */
    public static void setMetricAsync(String metricAsyncString) throws IllegalArgumentException {
        MetricAsync newMetricAsync = parseMetricAsync(metricAsyncString);
        if (newMetricAsync != null) {
            asyncAllMetrics = newMetricAsync;
        }
    }

    public AMetricAggregator()
    {
        changed = false;
    }

    public abstract RawMetricValue aggregate();

    public abstract long getLastAggregatedValue();

    public abstract void resetLastAggregateValue();

    /**
     * report the value of the metric now.
     *
     * @param value
     */
    protected abstract void _report(long value);

    public abstract MetricAggregatorType getType();

    public void report(long value)
    {
        // Reads the field into a local once, so a concurrent setMetricListener(null) between the
        // check and the call cannot cause a null dereference.
        IMetricListener listener = this.metricListener;
        if (listener != null) {
            listener.report(value);
        }
        // Only always goes async here; sometimes is treated as synchronous because this overload
        // carries no caller permission.
        if (asyncAllMetrics == MetricAsync.always && backgroundTask != null) {
            backgroundTask.process(value, this);
        } else {
            _report(value);
        }
    }

    /**
     * Skips both the listener and the background task.
     */
    public void reportBypassBackgroundProcessing(long value){
        _report(value);
    }

    public boolean isChanged()
    {
        // Example: after a reset, calls 1 through 5 return true and raise the counter to 5; the
        // sixth call returns changed.
        if (reportedIntervals < warmupIntervals) {
            reportedIntervals++;
            return true;
        }
        return changed;
    }

    protected void setAsChanged()
    {
        if (!changed) {
            changed = true;
        }
    }

    protected void setAsUnchanged()
    {
        changed = false;
    }

    public static void setMetricAggregatorBackgroundTask(IMetricAggregatorBackgroundTask backgroundTask) {
        AMetricAggregator.backgroundTask = backgroundTask;
    }

    public void report(long value, boolean backgroundOK) {
        IMetricListener listener = this.metricListener;
        if (listener != null) {
            listener.report(value);
        }
        // Example: in sometimes mode with a task set, backgroundOK true queues the value and false
        // calls _report directly.
        if ((asyncAllMetrics == MetricAsync.always || (asyncAllMetrics == MetricAsync.sometimes && backgroundOK)) && backgroundTask != null) {
            backgroundTask.process(value, this);
        } else {
            _report(value);
        }
    }

    public void report(long value, long count, long min, long max) {
        // Subclasses that accept pre-aggregated count, min and max values override this.
        throw new UnsupportedOperationException("Only AverageMetricAggregator and AdvancedAverageMetricAggregator supports this method. Please use report(long value) instead.");
    }

    public void flushMetricsForCurrentThread() {
        // Skipped in never mode and when no task is set.
        if (backgroundTask != null && asyncAllMetrics != MetricAsync.never) {
            backgroundTask.flushForCurrentThread();
        }
    }

    public void setMetricListener(IMetricListener metricListener) {
        this.metricListener = metricListener;
    }

    /**
     * Restarts the five-interval warmup so isChanged reports true again; the factory calls this on
     * reconnect.
     */
    public void resetReportedIntervals() {
        reportedIntervals = 0;
    }
}
