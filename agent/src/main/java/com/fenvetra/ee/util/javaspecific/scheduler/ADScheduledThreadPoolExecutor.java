package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.collections.bounded.BoundsExceededException;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.safety.ICustomAction;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.concurrent.Callable;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The agent's scheduled pool. Beyond ScheduledThreadPoolExecutor it can
 * <ul>
 * <li>bound its queue: once the queue holds queueLimit tasks a new task is not queued; the
 * schedule call then returns null (SILENT_FAIL / WARN / CALL_ACTION, the latter also telling the
 * custom action) or throws a RuntimeException caused by BoundsExceededException (EXCEPTION_IF_BOUND_EXCEEDED);</li>
 * <li>be paused by its AgentExecutorFactory: while paused, a task that is about to run waits until
 * the pause ends;</li>
 * <li>log its state (log).</li>
 * </ul>
 */
public class ADScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor
{
    private volatile ILogger logger;
    private volatile int queueLimit;
    private volatile BoundsPolicy policy = BoundsPolicy.WARN_IF_BOUND_EXCEEDED;
    private final ICustomAction customAction;
    private final AgentExecutorFactory.PauseControl pauseControl;
    private volatile boolean guardAgainstNanoTimeInconsistencies;
    private volatile long rejectedCount;

    public ADScheduledThreadPoolExecutor(int corePoolSize, ThreadFactory threadFactory)
    {
        this(corePoolSize, threadFactory, null);
    }

    ADScheduledThreadPoolExecutor(int corePoolSize, ThreadFactory threadFactory, AgentExecutorFactory.PauseControl pauseControl)
    {
        // A limit of 0 means the queue is unbounded.
        this(corePoolSize, 0, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, null, threadFactory, pauseControl);
    }

    ADScheduledThreadPoolExecutor(int corePoolSize, int maxTasksAllowed, BoundsPolicy policy, ICustomAction customAction,
                                  ThreadFactory threadFactory, AgentExecutorFactory.PauseControl pauseControl)
    {
        super(corePoolSize, threadFactory);
        this.queueLimit = maxTasksAllowed;
        // A null policy keeps the WARN default.
        if (policy != null)
        {
            this.policy = policy;
        }
        this.customAction = customAction;
        this.pauseControl = pauseControl;
        // After shutdown, queued delayed and periodic tasks are dropped instead of run.
        setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
    }

    public void setLogger(ILogger logger)
    {
        this.logger = logger;
    }

    /** Queue bound; 0 or less means unbounded. */
    public void setQueueLimit(int limit)
    {
        this.queueLimit = limit;
    }

    public int getQueueLimit()
    {
        return queueLimit;
    }

    public BoundsPolicy getPolicy()
    {
        return policy;
    }

    public long getRejectedCount()
    {
        return rejectedCount;
    }

    /**
     * Periodic tasks of this pool may see System.nanoTime step backwards (seen on some
     * virtualised hosts); with this set a negative delay is read as "run now".
     */
    public void setGuardAgainstNanoTimeInconsistencies()
    {
        this.guardAgainstNanoTimeInconsistencies = true;
    }

    public boolean isGuardAgainstNanoTimeInconsistencies()
    {
        return guardAgainstNanoTimeInconsistencies;
    }

    /**
     * True when one more task may be queued; otherwise applies the policy (may throw).
     */
    boolean admit(Object task)
    {
        int limit = queueLimit;
        // The limit is read once, so the test and the messages use the same value while
        // setQueueLimit may change it. The queue also counts periodic tasks waiting for their next
        // run. With limit 3 and 3 queued, the fourth task is refused.
        if (limit <= 0 || getQueue().size() < limit)
        {
            return true;
        }
        rejectedCount++;
        ILogger l = logger;
        switch (policy)
        {
            case EXCEPTION_IF_BOUND_EXCEEDED:
                // The caller of schedule sees a RuntimeException whose cause is the
                // BoundsExceededException.
                throw new RuntimeException(new BoundsExceededException("Scheduler queue is full (" + limit + " tasks), task refused: " + task));
            case WARN_IF_BOUND_EXCEEDED:
                if (l != null)
                {
                    l.warn("Scheduler queue is full (" + limit + " tasks), task refused: " + task);
                }
                return false;
            case CALL_ACTION_IF_BOUND_EXCEEDED:
                // Logged only at debug, since the custom action is the main notice.
                if (l != null && l.isDebugEnabled())
                {
                    l.debug("Scheduler queue is full (" + limit + " tasks), task refused: " + task);
                }
                if (customAction != null)
                {
                    try
                    {
                        // A failing action is logged and not passed on, so schedule still just
                        // returns null.
                        customAction.aboveCapacity(null);
                    }
                    catch (Throwable t)
                    {
                        if (l != null)
                        {
                            l.error("Custom action failed", t);
                        }
                    }
                }
                return false;
            default:
                // Any other policy, such as silent fail, refuses without a word.
                return false;
        }
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit)
    {
        // Returns null when refused, so callers check for null before using the future.
        return admit(command) ? super.schedule(command, delay, unit) : null;
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit)
    {
        return admit(callable) ? super.schedule(callable, delay, unit) : null;
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit)
    {
        return admit(command) ? super.scheduleAtFixedRate(command, initialDelay, period, unit) : null;
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit)
    {
        return admit(command) ? super.scheduleWithFixedDelay(command, initialDelay, delay, unit) : null;
    }

    @Override
    protected <V> RunnableScheduledFuture<V> decorateTask(Runnable runnable, RunnableScheduledFuture<V> task)
    {
        // Every queued task becomes an ADFutureTask, which lets remove and log find the submitted
        // Runnable. Periodic runs re-queue this same wrapper.
        return new ADFutureTask<V>(task, runnable);
    }

    @Override
    protected <V> RunnableScheduledFuture<V> decorateTask(Callable<V> callable, RunnableScheduledFuture<V> task)
    {
        return new ADFutureTask<V>(task, callable);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r)
    {
        super.beforeExecute(t, r);
        // This runs on the worker thread after the task has left the queue, so a paused task holds
        // a pool thread while it waits.
        if (pauseControl != null)
        {
            pauseControl.awaitNotPaused();
        }
    }

    /**
     * Removes the queued task made from the given Runnable (or the given future itself).
     */
    @Override
    public boolean remove(Runnable task)
    {
        // The queue holds wrappers, so this matches only a future returned by schedule. A
        // submitted Runnable needs the scan below.
        if (super.remove(task))
        {
            return true;
        }
        for (Runnable queued : getQueue())
        {
            // The match is by identity, and only the first match is cancelled, so a holder of its
            // future sees it cancelled, and then removed.
            if (queued instanceof ADFutureTask && ((ADFutureTask<?>) queued).getTask() == task)
            {
                ((ADFutureTask<?>) queued).cancel(false);
                return super.remove(queued);
            }
        }
        return false;
    }

    /**
     * Writes the pool's counters and the queued tasks to the logger.
     */
    public void log(ILogger logger)
    {
        if (logger == null)
        {
            return;
        }
        logger.info(String.format("Pool: core=%d active=%d largest=%d completed=%d tasks=%d queued=%d limit=%d rejected=%d shutdown=%b",
                getCorePoolSize(), getActiveCount(), getLargestPoolSize(), getCompletedTaskCount(), getTaskCount(),
                getQueue().size(), queueLimit, rejectedCount, isShutdown()));
        // The full queue can be long, so it is listed only at debug.
        if (logger.isDebugEnabled())
        {
            for (Runnable r : getQueue())
            {
                logger.debug("  queued: " + r);
            }
        }
    }
}
