package com.fenvetra.ee.agent.util.tasks;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Work done in batches on a scheduler thread. Callers queue work and ping the task; a ping
 * schedules one run unless a run is already pending. A run calls prepareOnce before the first
 * batch ever, then runOnce until isDoneProcessing; work queued while a run ends is picked up by a
 * new run. Once setInactive was called, pings do nothing.
 */
public abstract class BatchTask implements IAgentRunnable
{
    protected String taskName = getClass().getSimpleName();

    private final IAgentScheduledThreadPoolExecutor scheduler;
    /**
     * Set from a successful ping until the run's finally block, so at most one run is pending or
     * executing at a time.
     */
    private final AtomicBoolean scheduled = new AtomicBoolean();
    private volatile boolean active = true;
    /**
     * Not volatile. Runs never overlap, and each run starts only after the previous one cleared
     * scheduled, which orders this write before the next read.
     */
    private boolean prepared;

    protected BatchTask(IAgentScheduledThreadPoolExecutor scheduler)
    {
        this.scheduler = scheduler;
    }

    public abstract IADLogger getLogger();

    /** Called on the scheduler thread before the first batch. */
    protected abstract void prepareOnce();

    public abstract boolean isDoneProcessing();

    /** Processes one batch. */
    public abstract void runOnce();

    public String getTaskName()
    {
        return taskName;
    }

    public boolean isActive()
    {
        return active;
    }

    /** Stops all further runs. */
    protected void setInactive()
    {
        active = false;
    }

    /**
     * Makes sure a run will happen soon; false when the task is inactive or the scheduler
     * refused the run.
     */
    public boolean ping()
    {
        if (!active)
        {
            return false;
        }
        // A ping arriving while a run is executing finds the flag set and schedules nothing; the
        // loop or the re-check after it picks up that work.
        if (scheduled.compareAndSet(false, true))
        {
            try
            {
                if (scheduler.schedule(this, 0L, AgentTimeUnit.MILLISECONDS) == null)
                {
                    // The flag is reset on refusal so that a later ping can try again.
                    scheduled.set(false);
                    return false;
                }
            }
            catch (RuntimeException e)
            {
                scheduled.set(false);
                getLogger().warn("Could not schedule " + taskName, e);
                return false;
            }
        }
        return true;
    }

    public void run()
    {
        boolean failed = false;
        try
        {
            if (!prepared)
            {
                prepareOnce();
                // Set only after prepareOnce returns normally, so a failed preparation is retried
                // on the next run.
                prepared = true;
            }
            // active is checked between batches, so setInactive stops the task after the current
            // batch.
            while (active && !isDoneProcessing())
            {
                runOnce();
            }
        }
        catch (Throwable t)
        {
            getLogger().error("Error running " + taskName, t);
            failed = true;
        }
        finally
        {
            scheduled.set(false);
        }
        // Covers work queued after the loop's last check but before the flag was cleared, when
        // that work's ping scheduled nothing. After a failure no new run is started here.
        if (!failed && active && !isDoneProcessing())
        {
            ping();
        }
    }
}
