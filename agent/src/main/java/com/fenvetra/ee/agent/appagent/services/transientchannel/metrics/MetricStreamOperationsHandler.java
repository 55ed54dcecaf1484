/*
 * Runs metric-stream sessions. A METRIC_STREAM operation carries MetricStreamRequest parameters;
 * each one is looked up in the agent's aggregators and turned into a listener whose kind depends
 * on the aggregator's class. A shared StreamingMetricsCollector polls those listeners on a
 * schedule and puts TransientEventData into the queue, which getEventsToSend drains. Each accepted
 * operation replaces the previous one: reschedule clears the collector, the queue and any pending
 * retry before processing the new parameters. Metrics that are not available yet are retried every
 * 30 seconds for as long as the same operation id is current, and endSession stops the stream.
 */
package com.fenvetra.ee.agent.appagent.services.transientchannel.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AdvancedAverageMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AverageMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.DummyAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.IMetricAggregatorFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.ObservationForeverIncreasingMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.ObservationMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.SumMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricUnavailableException;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationCallback;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationsHandler;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.MetricStreamRequest;
import com.fenvetra.ee.events.ITransientOperationInfo;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

public class MetricStreamOperationsHandler implements ITransientSessionOperationsHandler {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.transientevent.MetricStream");
    private final IAgentScheduledExecutorService scheduler;
    private final StreamingMetricsCollector collector;
    private String sessionId;
    private volatile ITransientOperationInfo operation;
    /**
     * Shared with the collector: the collector adds events and getEventsToSend removes them.
     */
    private final LinkedBlockingQueue<TransientEventData> queue = new LinkedBlockingQueue<TransientEventData>();
    private IMetricAggregatorFactory metricAggregatorFactory;
    /**
     * Holds only the most recently scheduled retry, which cancelAndClear cancels.
     */
    private IAgentScheduledFuture droppedScheduleFuture;

    public MetricStreamOperationsHandler(IControllerTimeSkewHandler skewHandler,
                                         IAgentScheduledExecutorService globalScheduler,
                                         IMetricAggregatorFactory metricAggregatorFactory) {
        this.scheduler = globalScheduler;
        this.metricAggregatorFactory = metricAggregatorFactory;
        this.collector = new StreamingMetricsCollector(scheduler, queue, skewHandler);
    }

    public TransientOperationConstants.SESSION_TYPE getTransientOperationsSessionType() {
        return TransientOperationConstants.SESSION_TYPE.METRIC_STREAM;
    }

    /**
     * executeOperationSynchronously returns null on every path, so the set returned here stays
     * empty and each operation produces a debug message. A null input returns null.
     */
    public Set<TransientEventData> executeOperationsSynchronously(Set<ITransientOperationInfo> operations) {
        if (operations != null) {
            Set<TransientEventData> data = new HashSet<TransientEventData>();
            for (ITransientOperationInfo operation : operations) {
                TransientEventData result = executeOperationSynchronously(operation);
                if (result != null) {
                    data.add(result);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("null result for " + operation);
                    }
                }
            }
            return data;
        } else {
            return null;
        }
    }

    public TransientEventData executeOperationSynchronously(ITransientOperationInfo operationInfo) {
        // Only operations named METRIC_STREAM are acted on; all others are ignored. The operation
        // is stored first because reschedule reads this.operation.
        if (operationInfo.getOperation().equals(TransientOperationConstants.OPERATIONS.METRIC_STREAM.name())) {
            this.operation = operationInfo;
            this.reschedule();
        }
        return null;
    }

    private void reschedule() {
        // Clearing comes first because collector.clear also sets the collector's operation to
        // null. setOperation must follow it, since addSniffers ignores new listeners while that
        // operation is null.
        this.cancelAndClear();
        if (this.operation != null) {
            this.collector.setOperation(operation);
            ITransientOperationParameters[] params = operation.getNvpList();
            processInput(params);
        }
    }

    private void processInput(ITransientOperationParameters[] params) {
        // Collects the parameters whose aggregator cannot be found yet, so they can be retried
        // later.
        ArrayList<ITransientOperationParameters> droppedList = new ArrayList<ITransientOperationParameters>();
        List<AggregatorListener> snifferList = processParams(params, droppedList);
        if (snifferList.size() > 0) {
            collector.addSniffers(snifferList);
            // Starts the periodic collection only if it is not already running.
            collector.reschedule();
        }
        if (droppedList.size() > 0 && this.operation != null) {
            final String operationId = operation.getOpId();
            logger.info("Some metrics are not available at this time. Rescheduling them for later");
            // The retry captures the operation id. If the operation has since been replaced or
            // ended, the retry logs a warning and adds nothing. A retry that still finds missing
            // metrics schedules another retry 30 seconds later.
            droppedScheduleFuture = scheduler.schedule(new IAgentRunnable() {
                public void run() {
                    if (operation != null) {
                        if (operationId.equals(operation.getOpId())) {
                            // Listeners found on a retry are appended to those already in the
                            // collector, because this path does not clear the collector.
                            processInput(droppedList.toArray(new ITransientOperationParameters[droppedList.size()]));
                        } else {
                            logger.warn("Old operation "+operationId+", skip.");
                        }
                    }
                    else
                    {
                        logger.warn("Old operation "+operationId+", skip.");
                    }
                }
            }, 30, AgentTimeUnit.SECONDS);
        }
    }

    /**
     * Builds one listener for each MetricStreamRequest; other parameter types are skipped. Missing
     * metrics are added to droppedList.
     */
    private List<AggregatorListener> processParams(ITransientOperationParameters[] params, List<ITransientOperationParameters> droppedList) {
        List<AggregatorListener> snifferList = new ArrayList<AggregatorListener>();
        for (ITransientOperationParameters param : params) {
            if (param instanceof MetricStreamRequest) {
                String path = ((MetricStreamRequest) param).getMetricPath();
                Long metricId = ((MetricStreamRequest) param).getMetricId();
                // The lookup always uses SUM with null extra fields; the class of the aggregator
                // that comes back decides which listener is built.
                AgentRawMetricIdentifier metricIdentifier = new AgentRawMetricIdentifier(
                        path, MetricAggregatorType.SUM, null, null, null);
                try {
                    IMetricAggregator metricAggregator = metricAggregatorFactory.getAggregator(metricIdentifier);
                    // A null aggregator is treated the same as an unavailable metric, so the
                    // parameter is retried later.
                    if (metricAggregator == null) throw new MetricUnavailableException(path);
                    if (metricAggregator instanceof DummyAggregator) {
                        // Only logs a warning; the instanceof chain below still decides whether a
                        // listener gets created.
                        logger.warn("Metric overflow aggregator found for path [" + path + "]. skip");
                    }
                    if (metricAggregator instanceof SumMetricAggregator) {
                        snifferList.add(new SumAggregatorListener(path, metricId, metricAggregator));
                    } else if (metricAggregator instanceof AverageMetricAggregator || metricAggregator instanceof AdvancedAverageMetricAggregator) {
                        snifferList.add(new AvgAggregatorListener(path, metricId, metricAggregator));
                    } else if (metricAggregator instanceof ObservationMetricAggregator) {
                        // Keeps only the latest observed value and returns it once per change,
                        // with a count of 1.
                        snifferList.add(
                                new AggregatorListener(path, metricId, metricAggregator, MetricTimeRollupType.CURRENT) {
                                    private volatile long value;
                                    private volatile AtomicReference<Boolean> changed = new AtomicReference<Boolean>(Boolean.FALSE);

                                    public RawMetricValue getData(ILogger logger) {
                                        // getAndSet clears the flag in the same step as reading
                                        // it, so each change is returned only once. For example,
                                        // after report(42), two polls return 42 and then null.
                                        if (changed.getAndSet(Boolean.FALSE)) {
                                            return new RawMetricValue(value, 1, value, value, value);
                                        } else {
                                            return null;
                                        }
                                    }

                                    @Override
                                    public void report(long value) {
                                        changed.set(Boolean.TRUE);
                                        this.value = value;
                                    }

                                });

                    } else if (metricAggregator instanceof ObservationForeverIncreasingMetricAggregator) {
                        snifferList.add(
                                new AggregatorListener(path, metricId, metricAggregator, MetricTimeRollupType.CURRENT) {
                                    private volatile long value;
                                    private volatile AtomicReference<Boolean> changed = new AtomicReference<Boolean>(Boolean.FALSE);
                                    public volatile boolean firstTime = true;
                                    public volatile long lastValue;

                                    public RawMetricValue getData(ILogger logger) {
                                        if (changed.getAndSet(Boolean.FALSE)) {
                                            return new RawMetricValue(value, 1, value, value, value);
                                        } else {
                                            return null;
                                        }
                                    }

                                    // reports the delta to the previously observed value
                                    @Override
                                    public void report(long value) {
                                        // The first report only sets the baseline. For example,
                                        // reports of 100, 130 and 145 produce nothing, then 30,
                                        // then 15.
                                        if (firstTime) {
                                            firstTime = false;
                                            lastValue = value;
                                        } else {
                                            changed.set(Boolean.TRUE);
                                            this.value = value - lastValue;
                                            lastValue = value;
                                        }
                                    }
                                });
                    } else {
                        logger.warn("Agent cannot track aggregator or type [" + metricAggregator.getType() + ". skip");
                    }
                } catch (MetricUnavailableException e) {
                    logger.warn("Agent is not tracking metric [" + path + "]. skip.");
                    // Parameters added here are retried by the 30-second task that processInput
                    // schedules.
                    droppedList.add(param);
                }

            }
        }
        return snifferList;
    }

    private void cancelAndClear() {
        this.collector.clear();
        queue.clear();
        if (droppedScheduleFuture != null) {
            // cancel(false) does not interrupt a retry that is already running; that retry's
            // operation-id check stops it from adding stale listeners.
            droppedScheduleFuture.cancel(false);
        }
    }

    public void executeOperationsAsynchronously(final Set<ITransientOperationInfo> operations, final ITransientSessionOperationCallback callback) {
        // A null or empty set schedules nothing.
        if (operations == null || operations.size() == 0) {
        } else {
            // Runs the synchronous path on the shared scheduler after one second. The callback is
            // only called when the result is non-empty.
            scheduler.schedule(new IAgentRunnable() {
                public void run() {
                    Set<TransientEventData> result = executeOperationsSynchronously(operations);
                    if (callback != null && result != null && result.size() != 0) {
                        callback.addOperationResults(TransientOperationConstants.SESSION_TYPE.METRIC_STREAM, result);
                    }
                }
            }, 1, AgentTimeUnit.SECONDS);
        }
    }

    public void executeOperationAsynchronously(ITransientOperationInfo operationInfo, ITransientSessionOperationCallback callback) {
        Set<ITransientOperationInfo> set = new HashSet<ITransientOperationInfo>();
        set.add(operationInfo);
        this.executeOperationsAsynchronously(set, callback);
    }

    public void startSession(String sessionID) {
        this.sessionId = sessionID;
    }

    public void endSession(String sessionID) {
        this.sessionId = null;
        // The operation is cleared first, so this reschedule only drops the listeners, queued
        // data and pending retry and stops the stream.
        this.operation = null;
        // reschedule does nothing beyond cancelAndClear when the operation is null.
        this.reschedule();
    }

    public String getSessionID() {
        return sessionId;
    }

    public boolean isTransientOperationsSessionActive() {
        // A session counts as active exactly while a session id is stored, from startSession until
        // endSession.
        return getSessionID() != null;
    }

    public List<TransientEventData> getEventsToSend() {
        List<TransientEventData> metricData = new ArrayList<TransientEventData>();
        // drainTo moves every queued event and empties the queue. That also lets the collector
        // start producing again if it had paused because the queue was full.
        queue.drainTo(metricData);
        return metricData;
    }
}
