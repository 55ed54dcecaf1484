package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.logging.ILogger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches an agent scheduler from a daemon timer: every period it has the scheduler log its
 * state (look) when the logger is at debug, so a stuck or overfull pool can be seen in the log.
 */
public class SchedulerMonitor
{
    /**
     * 5 * 60 * 1000 = 300000 ms, or five minutes.
     */
    public static final long DEFAULT_PERIOD_MS = 5 * 60 * 1000L;

    private final Timer timer;

    public SchedulerMonitor(final AgentScheduledThreadPoolExecutorImpl executor, final ILogger logger)
    {
        this(executor, logger, DEFAULT_PERIOD_MS);
    }

    SchedulerMonitor(final AgentScheduledThreadPoolExecutorImpl executor, final ILogger logger, long periodMs)
    {
        // A daemon timer thread, one per monitor, so it never holds the JVM open.
        timer = new Timer("AD Scheduler Monitor", true);
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                try
                {
                    // The first look comes one period after creation, not at once.
                    if (logger.isDebugEnabled())
                    {
                        executor.look();
                    }
                    // Once the pool is shut down, the task cancels itself, so looking ends with
                    // the pool.
                    if (executor.getExecutor().isShutdown())
                    {
                        cancel();
                    }
                }
                catch (Throwable t)
                {
                    // never let the monitor thread die from a logging problem
                }
            }
        }, periodMs, periodMs);
    }

    public void stopMonitoring()
    {
        timer.cancel();
    }
}
