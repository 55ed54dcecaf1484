package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.safety.ICustomAction;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Builds the agent's scheduled pools. Pools made by newScheduledThreadPool share this factory's
 * pause switch: after pauseExecutions a task about to run waits until resumeExecutions, or until
 * the pause's time limit passes, so a pause can never hold the agent's work back for good. Pools
 * made by newNonPausedScheduledThreadPool ignore the switch.
 */
public class AgentExecutorFactory
{
    /** The shared pause switch. */
    static final class PauseControl
    {
        private boolean paused;
        private long pauseEndsAtMillis;

        synchronized void pause(long maxPauseMillis)
        {
            paused = true;
            // A new pause replaces the deadline of one in progress. A negative limit ends at once,
            // at the next isPaused.
            pauseEndsAtMillis = System.currentTimeMillis() + Math.max(0, maxPauseMillis);
        }

        synchronized void resume()
        {
            paused = false;
            // Waiting tasks are woken now instead of at the deadline.
            notifyAll();
        }

        synchronized boolean isPaused()
        {
            // An expired pause is cleared when read, so no timer is needed to end it.
            if (paused && System.currentTimeMillis() >= pauseEndsAtMillis)
            {
                paused = false;
            }
            return paused;
        }

        synchronized void awaitNotPaused()
        {
            while (isPaused())
            {
                // The clock can pass the deadline between isPaused and here. Since wait(0) would
                // block until notified, that case leaves the loop instead.
                long wait = pauseEndsAtMillis - System.currentTimeMillis();
                if (wait <= 0)
                {
                    break;
                }
                try
                {
                    wait(wait);
                }
                catch (InterruptedException e)
                {
                    // An interrupted task goes ahead unpaused, with its flag restored.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * There is one switch per factory, shared by all its pausable pools.
     */
    private final PauseControl pauseControl = new PauseControl();

    public IAgentScheduledThreadPoolExecutor newScheduledThreadPool(int poolSize, ThreadFactory threadFactory, ILogger logger)
    {
        return new AgentScheduledThreadPoolExecutorImpl(new ADScheduledThreadPoolExecutor(poolSize, threadFactory, pauseControl), logger);
    }

    public IAgentScheduledThreadPoolExecutor newScheduledThreadPool(int poolSize, int maxTasksAllowed, BoundsPolicy policy,
                                                                   ICustomAction customAction, ThreadFactory threadFactory, ILogger logger)
    {
        return new AgentScheduledThreadPoolExecutorImpl(new ADScheduledThreadPoolExecutor(poolSize, maxTasksAllowed, policy,
                customAction, threadFactory, pauseControl), logger);
    }

    public IAgentScheduledThreadPoolExecutor newNonPausedScheduledThreadPool(int poolSize, ThreadFactory threadFactory, ILogger logger)
    {
        return new AgentScheduledThreadPoolExecutorImpl(new ADScheduledThreadPoolExecutor(poolSize, threadFactory, null), logger);
    }

    /**
     * Holds back the tasks of this factory's pausable pools for at most maxPauseSeconds seconds,
     * or until resumeExecutions.
     */
    public void pauseExecutions(long maxPauseSeconds)
    {
        // For example, 30 seconds is 30000 ms.
        pauseControl.pause(TimeUnit.SECONDS.toMillis(maxPauseSeconds));
    }

    public void resumeExecutions()
    {
        pauseControl.resume();
    }

    public boolean isPaused()
    {
        return pauseControl.isPaused();
    }
}
