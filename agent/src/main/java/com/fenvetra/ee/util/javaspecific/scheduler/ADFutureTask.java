/*
 * Wraps the executor's scheduled future and forwards cancellation, results, delay and ordering to
 * it, while tracking under its own monitor whether run is in progress. run sets the flag before
 * delegating and clears it with notifyAll afterwards. That lets awaitNotRunning block until an
 * execution already under way ends, for example after a cancel.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The task object ADScheduledThreadPoolExecutor queues: the executor's own scheduled future,
 * with the Runnable or Callable it was made from, so the pool can be inspected and tasks found
 * again by what was submitted.
 */
public class ADFutureTask<V> implements RunnableScheduledFuture<V>
{
    private final RunnableScheduledFuture<V> delegate;
    private final Object task;
    /**
     * Guarded by this object's monitor; true only while run is inside delegate.run.
     */
    private boolean running;

    ADFutureTask(RunnableScheduledFuture<V> delegate, Object task)
    {
        this.delegate = delegate;
        this.task = task;
    }

    /** The Runnable or Callable this future runs. */
    public Object getTask()
    {
        return task;
    }

    public boolean isPeriodic()
    {
        return delegate.isPeriodic();
    }

    public void run()
    {
        synchronized (this)
        {
            running = true;
        }
        try
        {
            delegate.run();
        }
        finally
        {
            // Cleared in finally so that a run that throws still wakes the waiters.
            synchronized (this)
            {
                running = false;
                notifyAll();
            }
        }
    }

    public synchronized boolean isRunning()
    {
        return running;
    }

    /**
     * Waits at most timeoutMillis for a run in progress to end; true when none is running.
     */
    public synchronized boolean awaitNotRunning(long timeoutMillis)
    {
        // A negative timeout counts as zero, so the method then only checks the flag once.
        long end = System.currentTimeMillis() + Math.max(0, timeoutMillis);
        while (running)
        {
            // Recomputed on each pass because wait can return early or spuriously: with a 500 ms
            // limit and a wake-up after 200 ms, the next wait is about 300 ms.
            long wait = end - System.currentTimeMillis();
            if (wait <= 0)
            {
                return false;
            }
            try
            {
                wait(wait);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt status and reports the flag as it stands instead of
                // waiting any further.
                Thread.currentThread().interrupt();
                return !running;
            }
        }
        return true;
    }

    public boolean cancel(boolean mayInterruptIfRunning)
    {
        return delegate.cancel(mayInterruptIfRunning);
    }

    public boolean isCancelled()
    {
        return delegate.isCancelled();
    }

    public boolean isDone()
    {
        return delegate.isDone();
    }

    public V get() throws InterruptedException, ExecutionException
    {
        return delegate.get();
    }

    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
    {
        return delegate.get(timeout, unit);
    }

    public long getDelay(TimeUnit unit)
    {
        return delegate.getDelay(unit);
    }

    public int compareTo(Delayed o)
    {
        // Unwraps another ADFutureTask so that the two delegates are compared with each other,
        // keeping the queue order the executor's own futures would have.
        if (o instanceof ADFutureTask)
        {
            return delegate.compareTo(((ADFutureTask<?>) o).delegate);
        }
        return delegate.compareTo(o);
    }

    public String toString()
    {
        return "ADFutureTask[" + task + ", delay=" + getDelay(TimeUnit.MILLISECONDS) + "ms]";
    }
}
