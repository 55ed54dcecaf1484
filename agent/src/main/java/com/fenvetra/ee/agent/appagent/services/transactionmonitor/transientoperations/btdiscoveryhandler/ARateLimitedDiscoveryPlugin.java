/*
 * Base for discovery plugins that buffer events in a queue and cap how many are accepted per
 * interval. Subclasses call enQueue from reportEvent and deQueue from getData. An inner counter
 * tracks attempts and is cleared after every resetIntervalInSeconds calls to triggerSecondCounter,
 * which must be driven from outside for the window to roll. start and stop bracket a session whose
 * id subclasses stamp on their events.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.api.IBTDiscoveryPlugin;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTDiscoveryConfig;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * An abstract implementation of the plug in which is rate limited by time and the number of samples.
 * The maximum number of samples within the interval are configurable per instance.
 * @param <T> - The object type stored in the queue
 */
public abstract class ARateLimitedDiscoveryPlugin<T> implements IBTDiscoveryPlugin {
    /**
     * On reset and stop this is replaced by a new queue rather than cleared, which drops anything
     * not yet read.
     */
    protected ConcurrentLinkedQueue<T> queue = new ConcurrentLinkedQueue<>();
    private final SecondCounter counter;
    private volatile String sessionId;

    public ARateLimitedDiscoveryPlugin(int resetIntervalInSeconds, int samplesPerInterval) {
        counter = new SecondCounter(resetIntervalInSeconds, samplesPerInterval);
    }

    public void triggerSecondCounter() {
        counter.incrementSecondCounter();
    }

    protected void enQueue(Object obj) {
        // Every call counts toward the limit, whether accepted or not. With 10 samples per
        // interval, the first 10 calls are queued and the 11th onward are dropped until the
        // counter resets.
        if (!counter.incrementAndCheckOverLimit()) {
            queue.offer((T) obj);
        }
    }

    protected T deQueue() {
        return queue.poll();
    }

    @Override
    public void reset() {
        queue = new ConcurrentLinkedQueue<>();
        counter.reset();
    }

    /**
     * Checks without incrementing. When this is true the next enQueue would drop its item, so
     * callers can skip building the event.
     */
    public boolean isLimitExceeded() {
        return counter.isLimitExceeded();
    }

    @Override
    public void stop() {
        queue = new ConcurrentLinkedQueue<>();
        counter.reset();
        // Unlike reset, stop also clears the session id, so events built afterward carry a null
        // session until start is called again.
        sessionId = null;
    }

    @Override
    public void start(String sessionId) {
        this.sessionId = sessionId;
    }

    protected String getSessionId() {
        return sessionId;
    }

    @Override
    public abstract TransientEventData getData(TransientBTDiscoveryConfig transientBTDiscoveryConfig);

    @Override
    public abstract void reportEvent(Object... obj);

    private static class SecondCounter {
        private final int resetIntervalInSeconds;
        private final int samplesPerInterval;
        int secondCounter = 0;
        AgentAtomicIntegerImpl count = new AgentAtomicIntegerImpl(0);

        public SecondCounter(int resetIntervalInSeconds, int samplesPerInterval) {
            this.resetIntervalInSeconds = resetIntervalInSeconds;
            this.samplesPerInterval = samplesPerInterval;
        }

        /**
         * @return true if the number of events are more than the sample limit,false otherwise
         */
        boolean incrementAndCheckOverLimit() {
            return count.incrementAndGet() > samplesPerInterval;
        }

        boolean isLimitExceeded() {
            return count.get() >= samplesPerInterval;
        }

        void incrementSecondCounter() {
            // With an interval of 30, the 30th call resets both the tick count and the sample
            // count to 0.
            if (++secondCounter >= resetIntervalInSeconds) {
                reset();
            }
        }

        void reset() {
            secondCounter = 0;
            count.set(0);
        }
    }

}
