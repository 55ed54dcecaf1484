/*
 * Checks the agent's scheduled thread pools. Pausing through the factory holds back tasks in pools
 * from newScheduledThreadPool, while a pool from newNonPausedScheduledThreadPool keeps running. A
 * bounded pool with the silent-fail policy returns null for a task beyond its limit. cancel with a
 * timeout stops a periodic task. Each task counts down a latch, so waiting on the latch shows
 * whether it ran. Every pool is shut down in a finally block so that a failed assertion leaves no
 * threads behind.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentExecutorFactoryTest
{
    /**
     * Wraps a latch in the agent's runnable type so the pools accept it.
     */
    private static IAgentRunnable countDown(final CountDownLatch latch)
    {
        return new IAgentRunnable()
        {
            public void run()
            {
                latch.countDown();
            }
        };
    }

    @Test
    void pausedPoolHoldsTasksUntilResumed() throws Exception
    {
        AgentExecutorFactory factory = new AgentExecutorFactory();
        IAgentScheduledThreadPoolExecutor pool = factory.newScheduledThreadPool(1, Executors.defaultThreadFactory(), null);
        IAgentScheduledThreadPoolExecutor unpaused = factory.newNonPausedScheduledThreadPool(1, Executors.defaultThreadFactory(), null);
        try
        {
            // Pauses only the factory's pausable pools; the pool made with
            // newNonPausedScheduledThreadPool still runs its task.
            factory.pauseExecutions(30);
            CountDownLatch held = new CountDownLatch(1);
            CountDownLatch free = new CountDownLatch(1);
            pool.schedule(countDown(held), 0, AgentTimeUnit.MILLISECONDS);
            unpaused.schedule(countDown(free), 0, AgentTimeUnit.MILLISECONDS);
            // The unpaused task runs first, which shows the scheduling itself works.
            assertTrue(free.await(5, TimeUnit.SECONDS));
            // After 300 ms the held task has still not run, so the pause is holding it.
            assertFalse(held.await(300, TimeUnit.MILLISECONDS));
            factory.resumeExecutions();
            // Resuming lets the held task run.
            assertTrue(held.await(5, TimeUnit.SECONDS));
        }
        finally
        {
            pool.shutdownNow();
            unpaused.shutdownNow();
        }
    }

    @Test
    void boundedQueueRefusesTasksBeyondItsLimit()
    {
        AgentExecutorFactory factory = new AgentExecutorFactory();
        // The third schedule call below is beyond the limit, and SILENT_FAIL_BOUND_EXCEEDED makes
        // it return null instead of throwing.
        IAgentScheduledThreadPoolExecutor pool = factory.newScheduledThreadPool(1, 2, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, null,
                Executors.defaultThreadFactory(), null);
        try
        {
            IAgentRunnable noop = countDown(new CountDownLatch(1));
            // A one-second initial delay keeps the tasks waiting in the queue while the limit is
            // tested.
            assertNotNull(pool.scheduleWithFixedDelay(noop, 1, 1, AgentTimeUnit.SECONDS));
            assertNotNull(pool.scheduleWithFixedDelay(noop, 1, 1, AgentTimeUnit.SECONDS));
            assertNull(pool.scheduleWithFixedDelay(noop, 1, 1, AgentTimeUnit.SECONDS));
        }
        finally
        {
            pool.shutdownNow();
        }
    }

    @Test
    void cancelWithTimeoutStopsAPeriodicTask() throws Exception
    {
        IAgentScheduledThreadPoolExecutor pool = ExecutorFactory.newScheduledThreadPool(1, null);
        try
        {
            CountDownLatch ran = new CountDownLatch(1);
            // Zero initial delay and a 10 ms period, so the latch falls almost at once and the
            // task keeps repeating.
            IAgentScheduledFuture future = pool.scheduleAtFixedRate(countDown(ran), 0, 10, AgentTimeUnit.MILLISECONDS);
            assertTrue(ran.await(5, TimeUnit.SECONDS));
            // cancel with a timeout returns true here, and the future then reports itself
            // cancelled.
            assertTrue(future.cancel(2000L));
            assertTrue(future.isCancelled());
        }
        finally
        {
            pool.shutdownNow();
        }
    }
}
