/*
 * Schedules one repeating aggregation task on the agent's global scheduler, timed from the
 * controller-adjusted clock, and routes results through a MetricReporter built here with the queue
 * length and the aggregator factory. The constructor schedules the first run, so aggregation is
 * already scheduled when construction returns; rescheduleAggregatorTask replaces that schedule and
 * stop cancels it. Two volatile flags are exposed through getters for the task built with this
 * service: the blocking flag, set by the constructor and by hotDisable and hotEnable, and the
 * aggregation flag, set by property changes. Sending is switched inside the reporter, not here.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration;

import com.fenvetra.ee.agent.commonservices.IPropertyChangeListener;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AMetricAggregatorFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.IMetricSubscriber;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.ControllerTimeSkewSnapshot;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.Observer;

/**
 * Runs the agent's metric pipeline: a task aggregates all metrics once per aggregation period
 * (aligned to the controller's minute), and the reporter registers new metrics and sends the
 * values through the subscriber. Kernel properties {@code metric-data-request} and
 * {@code metric-data-aggregation} turn sending and aggregation off and on.
 */
public class MetricGenerationService implements IPropertyChangeListener {

    public static final String METRIC_AGGREGATOR_RUN_BEGIN = "METRIC_AGGREGATOR_RUN_BEGIN";
    public static final String METRIC_AGGREGATOR_RUN_END = "METRIC_AGGREGATOR_RUN_END";

    /**
     * propertyChanged compares names with equals, so they must match exactly, including case.
     */
    public static final String PROPERTY_METRIC_DATA_REQUEST = "metric-data-request";
    public static final String PROPERTY_METRIC_DATA_AGGREGATION = "metric-data-aggregation";

    /** Aggregation runs this long after the (controller) minute starts. */
    private static final long OFFSET_INTO_MINUTE_MILLIS = 2000L;

    private final ILogger logger;
    /**
     * A value of zero or below is not rejected here; rescheduleAggregatorTask then uses 60000 ms
     * instead.
     */
    private final int aggregationFrequency;
    private final IControllerTimeSkewHandler skewHandler;
    private final AgentType agentType;
    private final AMetricAggregatorFactory metricAggregatorFactory;
    private final IAgentSchedulerManager schedulerManager;
    private final MetricReporter metricReporter;
    private final MetricAggregator aggregatorTask;

    /**
     * Volatile because it is written by hotDisable and hotEnable and read through the getter, with
     * no shared lock.
     */
    private volatile boolean blockMetricDataAggregation;
    /**
     * Starts on; only propertyChanged changes it.
     */
    private volatile boolean metricDataAggregation = true;
    /**
     * Written only in the synchronized rescheduleAggregatorTask and stop, so this object's monitor
     * guards it.
     */
    private IAgentScheduledFuture aggregatorFuture;

    /**
     * @param queueLength              how many unsent timeslices are kept
     * @param aggregationFrequency     milliseconds between aggregations
     * @param startBlocked             when true nothing is aggregated until {@link #hotEnable()}
     */
    public MetricGenerationService(IAgentAtomicInteger queueLength, int aggregationFrequency, ILogger logger,
                                   IControllerTimeSkewHandler skewHandler, AgentType agentType,
                                   AMetricAggregatorFactory metricAggregatorFactory, boolean startBlocked,
                                   IAgentSchedulerManager schedulerManager) {
        this.logger = logger;
        this.aggregationFrequency = aggregationFrequency;
        this.skewHandler = skewHandler;
        this.agentType = agentType;
        this.metricAggregatorFactory = metricAggregatorFactory;
        this.schedulerManager = schedulerManager;
        this.blockMetricDataAggregation = startBlocked;
        // The reporter and the task are built before the call below because
        // rescheduleAggregatorTask uses the task; a timeslice handed to the reporter before
        // setMetricSubscriber is dropped by collectMetrics.
        this.metricReporter = new MetricReporter(logger, queueLength, metricAggregatorFactory);
        this.aggregatorTask = new MetricAggregator(this);
        rescheduleAggregatorTask(skewHandler.getTimeSkewSnapshot());
    }

    public void setMetricSubscriber(IMetricSubscriber subscriber) {
        metricReporter.setSubscriber(subscriber);
    }

    public ILogger getLogger() {
        return logger;
    }

    public AgentType getAgentType() {
        return agentType;
    }

    public IControllerTimeSkewHandler getSkewHandler() {
        return skewHandler;
    }

    public AMetricAggregatorFactory getMetricAggregatorFactory() {
        return metricAggregatorFactory;
    }

    /**
     * The aggregator factory serves as the reporter factory too, so this and
     * getMetricAggregatorFactory return the same instance.
     */
    public IMetricReporterFactory getMetricReporterFactory() {
        return metricAggregatorFactory;
    }

    public MetricReporter getMetricReporter() {
        return metricReporter;
    }

    /**
     * Observers are told {@link #METRIC_AGGREGATOR_RUN_BEGIN} and {@link #METRIC_AGGREGATOR_RUN_END}
     * around every aggregation.
     */
    public void addObserverForMetricAggregator(Observer observer) {
        aggregatorTask.addObserver(observer);
    }

    public boolean isBlockMetricDataAggregation() {
        return blockMetricDataAggregation;
    }

    public boolean isMetricDataAggregation() {
        return metricDataAggregation;
    }

    /**
     * Schedules the aggregation so it runs shortly after each controller minute starts, given the
     * current skew; a task already scheduled is replaced.
     */
    public synchronized void rescheduleAggregatorTask(ControllerTimeSkewSnapshot skewSnapshot) {
        // Cancelling first keeps the old schedule from running beside the new one.
        if (aggregatorFuture != null) {
            aggregatorFuture.cancel(false);
        }
        // With no snapshot the local clock is used unchanged.
        long controllerNow = skewSnapshot == null ? ClockUtils.getCurrentTime() : skewSnapshot.adjustForSkew(ClockUtils.getCurrentTime());
        long period = aggregationFrequency > 0 ? aggregationFrequency : 60000L;
        long intoPeriod = controllerNow % period;
        // Example with period 60000: 45000 ms into the period gives (60000 - 45000 + 2000) % 60000
        // = 17000, so the first run is 2 s after the next boundary; 1000 ms in gives 1000, i.e. 2
        // s into the current period; exactly 2000 ms in gives 0, an immediate run. The final
        // modulo keeps the delay below the period.
        long initialDelay = (period - intoPeriod + OFFSET_INTO_MINUTE_MILLIS) % period;
        aggregatorTask.clearLastAggregatedTime();
        aggregatorFuture = schedulerManager.getAgentGlobalScheduler()
                .scheduleWithFixedDelay(aggregatorTask, initialDelay, period, AgentTimeUnit.MILLISECONDS);
        if (logger.isDebugEnabled()) {
            logger.debug("Metric aggregation scheduled every " + period + " ms, first run in " + initialDelay + " ms");
        }
    }

    @Override
    public void propertyChanged(String propertyName, String newPropertyValue) {
        // Only the text false, in any case and ignoring surrounding spaces, turns a property off;
        // null, empty or any other value such as no turns it on.
        boolean on = !"false".equalsIgnoreCase(newPropertyValue == null ? "" : newPropertyValue.trim());
        if (PROPERTY_METRIC_DATA_REQUEST.equals(propertyName)) {
            logger.info("Sending metric data " + (on ? "enabled" : "disabled"));
            // Only sending stops; aggregation and metric registration go on.
            metricReporter.setSendMetricData(on);
        } else if (PROPERTY_METRIC_DATA_AGGREGATION.equals(propertyName)) {
            logger.info("Metric aggregation " + (on ? "enabled" : "disabled"));
            metricDataAggregation = on;
        }
    }

    /**
     * Stops aggregation and sending, drops unsent timeslices.
     */
    public void hotDisable() {
        // The flag is set and unsent timeslices dropped, but the scheduled task is not cancelled.
        blockMetricDataAggregation = true;
        metricReporter.clear();
        IMetricSubscriber subscriber = metricReporter.getSubscriber();
        if (subscriber != null) {
            subscriber.hotDisable();
        }
    }

    public void hotEnable() {
        // The reverse order of hotDisable: the subscriber is re-enabled before aggregation is
        // unblocked. Nothing is rescheduled, since hotDisable left the task scheduled.
        IMetricSubscriber subscriber = metricReporter.getSubscriber();
        if (subscriber != null) {
            subscriber.hotEnable();
        }
        blockMetricDataAggregation = false;
    }

    /**
     * After this, rescheduleAggregatorTask schedules the task again.
     */
    public synchronized void stop() {
        if (aggregatorFuture != null) {
            aggregatorFuture.cancel(false);
            aggregatorFuture = null;
        }
    }
}
