package com.fenvetra.ee.util.spi;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Handle on a task given to an agent scheduler.
 */
public interface IAgentScheduledFuture
{
    public boolean cancel(boolean mayInterruptIfRunning);

    /**
     * Cancels the task without interrupting it and waits at most timeoutMillis for a run in
     * progress to end; true when the task was cancelled and is not running any more.
     */
    public boolean cancel(long timeoutMillis);

    public boolean isCancelled();

    public boolean isDone();

    /**
     * Waits with no time limit, so a task that never finishes blocks the caller; the timed forms
     * below bound the wait.
     */
    public Object get() throws InterruptedException, ExecutionException;

    /** Waits at most timeoutMillis for the result. */
    public Object get(long timeoutMillis) throws InterruptedException, ExecutionException, TimeoutException;

    public Object get(long timeout, AgentTimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException;

    public long getDelay(AgentTimeUnit unit);
}
