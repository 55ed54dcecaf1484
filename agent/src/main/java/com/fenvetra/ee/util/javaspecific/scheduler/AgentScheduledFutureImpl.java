/*
 * Adapts an ADFutureTask to the agent's IAgentScheduledFuture, converting AgentTimeUnit values to
 * TimeUnit and adding a cancel that also waits for a run in progress.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * IAgentScheduledFuture over the executor's ADFutureTask.
 */
public class AgentScheduledFutureImpl implements IAgentScheduledFuture
{
    private final ADFutureTask<?> future;

    public AgentScheduledFutureImpl(ADFutureTask<?> future)
    {
        this.future = future;
    }

    public boolean cancel(boolean mayInterruptIfRunning)
    {
        return future.cancel(mayInterruptIfRunning);
    }

    public boolean cancel(long timeoutMillis)
    {
        // Cancels without interrupting, then waits up to timeoutMillis for a running execution to
        // finish. It is true only if the cancel took effect and no run remains, so a task that had
        // already completed reports false.
        boolean cancelled = future.cancel(false);
        boolean stopped = future.awaitNotRunning(timeoutMillis);
        return cancelled && stopped;
    }

    public Object get(long timeoutMillis) throws InterruptedException, ExecutionException, TimeoutException
    {
        // The timeout is in milliseconds; a TimeoutException is thrown when there is no result by
        // then.
        return future.get(timeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    public boolean isCancelled()
    {
        return future.isCancelled();
    }

    public boolean isDone()
    {
        return future.isDone();
    }

    public Object get() throws InterruptedException, ExecutionException
    {
        return future.get();
    }

    public Object get(long timeout, AgentTimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
    {
        return future.get(timeout, unit.toTimeUnit());
    }

    public long getDelay(AgentTimeUnit unit)
    {
        return future.getDelay(unit.toTimeUnit());
    }

    public String toString()
    {
        return future.toString();
    }
}
