/*
 * Keeps a first-in, first-out list of unsent timeslices guarded by this object's monitor.
 * collectMetrics registers new metrics, enqueues, trims the list to the queue length and drains it
 * in one synchronized call, and clear and getPendingTimesliceCount take the same lock. The
 * subscriber and the send flag are volatile and can change outside the lock; collectMetrics reads
 * the subscriber once, so each call works with a single subscriber.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.IMetricAggregatorFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.IMetricSubscriber;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSendException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricsForTimeslice;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

/**
 * Takes each timeslice of metrics to the subscriber: first registers the metrics that have no
 * controller id yet (their values of this timeslice are then sent too), then sends the timeslice.
 * Timeslices that could not be sent are kept, up to the queue length, and sent first next time.
 * Observers are told of every timeslice handled.
 */
public class MetricReporter extends Observable {

    private final ILogger logger;
    /**
     * Read on every collectMetrics call, so a change takes effect with the next timeslice; values
     * below 1 act as 1.
     */
    private final IAgentAtomicInteger queueLength;
    private final IMetricAggregatorFactory aggregatorFactory;
    /**
     * Oldest timeslice first; the drain always works from the head.
     */
    private final LinkedList<MetricsForTimeslice> pending = new LinkedList<MetricsForTimeslice>();
    private volatile IMetricSubscriber subscriber;
    private volatile boolean sendMetricData = true;

    public MetricReporter(ILogger logger, IAgentAtomicInteger queueLength, IMetricAggregatorFactory aggregatorFactory) {
        this.logger = logger;
        this.queueLength = queueLength;
        this.aggregatorFactory = aggregatorFactory;
    }

    public void setSubscriber(IMetricSubscriber subscriber) {
        this.subscriber = subscriber;
    }

    public IMetricSubscriber getSubscriber() {
        return subscriber;
    }

    /**
     * Turns sending of metric values on or off (registration goes on).
     */
    public void setSendMetricData(boolean sendMetricData) {
        this.sendMetricData = sendMetricData;
    }

    public boolean isSendMetricData() {
        return sendMetricData;
    }

    public synchronized void collectMetrics(MetricsForTimeslice timeslice) {
        IMetricSubscriber current = subscriber;
        if (current == null) {
            logger.debug("No metric subscriber yet, timeslice dropped: " + timeslice);
            return;
        }
        // Registration runs even while sending is off, and before enqueueing, so metrics accepted
        // now are in the registered part of the timeslice that is sent.
        registerNewMetrics(current, timeslice);
        if (sendMetricData) {
            pending.addLast(timeslice);
            int max = Math.max(1, queueLength.get());
            // Example: queue length 3, three pending and a fourth arrives, so the size is 4 > 3
            // and the oldest is removed; a queue length of 0 keeps only the newest.
            while (pending.size() > max) {
                MetricsForTimeslice dropped = pending.removeFirst();
                logger.warn("Metric queue full (" + max + "), dropping metrics of timeslice " + dropped.getTimesliceStartTimestamp());
            }
            sendPending(current);
        }
        // Observers hear of the timeslice even when sending is off, but not when it was dropped
        // for lack of a subscriber.
        setChanged();
        notifyObservers(timeslice);
    }

    private void registerNewMetrics(IMetricSubscriber current, MetricsForTimeslice timeslice) {
        AgentRawMetricData[] unregistered = timeslice.getMetrics().getUnregisteredMetrics();
        if (unregistered.length == 0) {
            return;
        }
        try {
            // The subscriber may accept only some of the metrics; just those returned are marked
            // in the factory and moved in this timeslice, and the rest stay unregistered.
            List<AgentRawMetricData> registered = current.registerMetrics(Arrays.asList(unregistered), aggregatorFactory);
            if (registered != null && !registered.isEmpty()) {
                aggregatorFactory.markRegistered(registered);
                timeslice.getMetrics().moveToRegistered(registered);
                if (logger.isDebugEnabled()) {
                    logger.debug("Registered " + registered.size() + " of " + unregistered.length + " new metrics");
                }
            }
        } catch (MetricRegistrationException e) {
            logger.warn("Metric registration failed: " + e.getMessage());
        } catch (RuntimeException e) {
            logger.error("Error registering metrics", e);
        }
    }

    private void sendPending(IMetricSubscriber current) {
        while (!pending.isEmpty()) {
            MetricsForTimeslice next = pending.getFirst();
            // A timeslice with no registered values is dropped without being published.
            if (next.getMetrics().getRegisteredMetrics().length == 0) {
                pending.removeFirst();
                continue;
            }
            try {
                current.publish(next);
                pending.removeFirst();
            } catch (MetricSendException e) {
                logger.debug("Metric send failed, " + pending.size() + " timeslice(s) kept for retry: " + e.getMessage());
                return;
            } catch (RuntimeException e) {
                // Any other error drops only this timeslice, and the drain goes on with the next.
                logger.error("Error sending metrics, timeslice dropped", e);
                pending.removeFirst();
            }
        }
    }

    public synchronized int getPendingTimesliceCount() {
        return pending.size();
    }

    public synchronized void clear() {
        pending.clear();
    }
}
