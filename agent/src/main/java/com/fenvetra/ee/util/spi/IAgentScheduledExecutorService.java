/*
 * Declares one-shot and repeating scheduling and shutdown; each schedule call takes a delay in an
 * AgentTimeUnit and returns an IAgentScheduledFuture for cancelling or waiting on the task.
 */
package com.fenvetra.ee.util.spi;

import com.fenvetra.ee.util.javaspecific.threads.IAgentCallable;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

/**
 * The scheduling calls the agent makes, without naming java.util.concurrent types.
 */
public interface IAgentScheduledExecutorService
{
    public IAgentScheduledFuture scheduleAtFixedRate(IAgentRunnable command, long initialDelay, long period, AgentTimeUnit unit);

    public IAgentScheduledFuture scheduleWithFixedDelay(IAgentRunnable command, long initialDelay, long delay, AgentTimeUnit unit);

    public IAgentScheduledFuture schedule(IAgentRunnable command, long delay, AgentTimeUnit unit);

    /**
     * Like the runnable form, but the task yields a result, read through the returned future's
     * get.
     */
    public IAgentScheduledFuture schedule(IAgentCallable command, long delay, AgentTimeUnit unit);

    public void shutdownNow();

    public void shutdown();

    public boolean awaitTermination(long delay, AgentTimeUnit unit) throws InterruptedException;
}
