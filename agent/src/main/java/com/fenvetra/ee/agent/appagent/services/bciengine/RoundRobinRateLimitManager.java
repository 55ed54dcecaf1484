/*
 * Counts invocations per transformation id and reports an id as rate limited once its count
 * reaches a threshold, while a scheduled reaper slowly forgets ids in the order they were first
 * seen. isRateLimited creates a counter and queues the id on first sight, and later calls
 * increment it. reset needs setScheduler to have been called first; it clears the map and queue
 * together and schedules MapReaperTask at a fixed delay. Each reaper run polls one id and drops
 * its counter. The map and queue are shared between callers of isRateLimited and the reaper
 * thread.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RoundRobinRateLimitManager implements IRateLimitManager {
    public static final String LOGGER_NAME = "com.fenvetra.bci.RoundRobinRateLimitManager";
    private static final IADLogger logger = ADLoggerFactory.getLogger(RoundRobinRateLimitManager.LOGGER_NAME);

    private final ADConcurrentHashMap<Integer, IAgentAtomicInteger> transformationIdToInvocation;
    /**
     * An id is queued only by the thread whose putIfAbsent created its counter, so the reaper
     * removes entries oldest first.
     */
    private final Queue<Integer> idQueue;

    private IAgentScheduledExecutorService scheduler;
    protected IAgentScheduledFuture future;
    private int reapingIntervalInSeconds;
    private int numberOfInvocationsTillSuppression;

    public RoundRobinRateLimitManager(int reapingIntervalInSeconds, int numberOfInvocationsTillSuppression) {
        this(new ADConcurrentHashMap<Integer, IAgentAtomicInteger>(),
             new ConcurrentLinkedQueue<Integer>(),
             reapingIntervalInSeconds,
             numberOfInvocationsTillSuppression);
    }

    /**
     * Lets callers supply their own map and queue; the public constructor passes fresh concurrent
     * ones.
     */
    protected RoundRobinRateLimitManager(ADConcurrentHashMap<Integer, IAgentAtomicInteger> transformationIdToInvocation,
                                        Queue<Integer> idQueue,
                                        int reapingIntervalInSeconds,
                                        int numberOfInvocationsTillSuppression) {
        this.transformationIdToInvocation = transformationIdToInvocation;
        this.idQueue = idQueue;
        this.reapingIntervalInSeconds = reapingIntervalInSeconds;
        this.numberOfInvocationsTillSuppression = numberOfInvocationsTillSuppression;
    }

    public boolean isRateLimited(int transformationId) {

        IAgentAtomicInteger counter = transformationIdToInvocation.get(transformationId);
        if (null == counter) {
            // If another thread inserted a counter between the get and this call, that counter is
            // returned and incremented below, and the id is not queued a second time.
            counter = transformationIdToInvocation.putIfAbsent(transformationId, new AgentAtomicIntegerImpl(0));
            if (null == counter) {
                idQueue.add(transformationId);
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("Transformation id " + transformationId +
                                      " is not yet in the invocation map, put new entry into map, and will not rate limit");
                }
                return false; // we just put the new counter into the map, the next time someone calls this method, we'll increment the value
            }
        }
        // The first call only creates a counter at 0, so with a threshold of 3 the next calls
        // raise it to 1, 2 and 3 and the fourth call overall is the first limited. With a
        // threshold of 0 or 1, every call after the first is limited. The threshold is read on
        // each call, so its setter takes effect at once.
        if (counter.incrementAndGet() < numberOfInvocationsTillSuppression) {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Number of times for transformation id " + transformationId +
                                  " is less than to threshold of " + numberOfInvocationsTillSuppression +
                                  ", so will not rate limit");
            }
            return false; // we haven't invoked this enough yet
        }

        return true;
    }

    public void reset() {

        // Without a scheduler, reset only logs and leaves the counters and any running reaper
        // untouched.
        if (null == scheduler) {
            getLogger().error("Scheduler has not been set, so cannot reset scheduled reaper task.");
            return;
        }

        if (null != future) {
            // The previous reaper is cancelled with interruption before clearing, so the old
            // schedule does not keep running beside the new one.
            future.cancel(true);
        }

        transformationIdToInvocation.clear();
        idQueue.clear();
        // The interval is read here, so setReapingIntervalInSeconds only takes effect at the next
        // reset. Each run removes at most one id: with a 10 second interval and 6 queued ids, the
        // last is forgotten after about a minute.
        future = scheduler.scheduleWithFixedDelay(new MapReaperTask(this, idQueue, transformationIdToInvocation),
                                                  reapingIntervalInSeconds,
                                                  reapingIntervalInSeconds,
                                                  AgentTimeUnit.SECONDS);

        getLogger().info("Rescheduled reaper task instrumentation with delay " + reapingIntervalInSeconds);
    }

    public void stop() {
        if (null != future) {
            // Unlike reset, this does not interrupt a run in progress and leaves the map and queue
            // as they are.
            future.cancel(false);
            getLogger().info("Cancelled reaper scheduled task.");
        } else {
            getLogger().info("Cannot stop reaper scheduled task because it has not started.");
        }
    }

    public void setScheduler(IAgentScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    public void setReapingIntervalInSeconds(int reapingIntervalInSeconds) {
        this.reapingIntervalInSeconds = reapingIntervalInSeconds;
    }

    public void setNumberOfInvocationsTillSuppression(int numberOfInvocationsTillSuppression) {
        this.numberOfInvocationsTillSuppression = numberOfInvocationsTillSuppression;
    }

    /**
     * All logging here, the reaper's included, goes through this method.
     */
    public IADLogger getLogger() {
        return logger;
    }

    protected static class MapReaperTask implements IAgentRunnable {
        private RoundRobinRateLimitManager parent;
        private final Queue<Integer> idQueue;
        private final ADConcurrentHashMap<Integer, IAgentAtomicInteger> transformationIdToInvocation;

        public MapReaperTask(RoundRobinRateLimitManager parent,
                             Queue<Integer> idQueue,
                             ADConcurrentHashMap<Integer, IAgentAtomicInteger> transformationIdToInvocation) {
            this.parent = parent;
            this.idQueue = idQueue;
            this.transformationIdToInvocation = transformationIdToInvocation;
        }

        @Override
        public void run() {
            Integer transformationId = idQueue.poll();
            if (null == transformationId) {
                parent.getLogger().trace("Queue is empty, nothing to remove.");
                return;
            }

            // With its counter gone, the next isRateLimited call for this id starts again from
            // zero and queues it anew.
            this.transformationIdToInvocation.remove(transformationId);
            if (parent.getLogger().isDebugEnabled()) {
                parent.getLogger().debug("Removed transformation id " + transformationId +
                                         " from the transformation id to invocation map");
            }
        }
    }
}
