package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

/**
 * Logs from a scheduler thread instead of the caller's, for callers that must not block on the
 * log (class transformation). The level check is made on the caller's thread, so disabled
 * messages cost nothing; when the scheduler refuses the task the message is logged directly.
 */
public class AsyncLogger
{
    private final IADLogger logger;
    private final IAgentScheduledExecutorService scheduler;

    public AsyncLogger(IADLogger logger, IAgentScheduledExecutorService scheduler)
    {
        this.logger = logger;
        this.scheduler = scheduler;
    }

    /**
     * The message object is captured as it is, so a change made to it before the task runs shows
     * in the log.
     */
    private void submit(final ADLevel level, final Object message, final Throwable t)
    {
        IAgentRunnable task = new IAgentRunnable()
        {
            public void run()
            {
                logger.log(level, message, t);
            }
        };
        try
        {
            // The task runs with no delay. A null result from schedule counts as a refusal.
            if (scheduler != null && scheduler.schedule(task, 0L, AgentTimeUnit.MILLISECONDS) != null)
            {
                return;
            }
        }
        catch (RuntimeException e)
        {
            // fall back to logging on this thread
        }
        // This is reached when there is no scheduler, or when it refused the task or threw. A
        // refusal therefore does not lose the message.
        task.run();
    }

    public boolean isDebugEnabled()
    {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled()
    {
        return logger.isInfoEnabled();
    }

    public void debug(Object message)
    {
        if (logger.isDebugEnabled())
        {
            submit(ADLevel.DEBUG, message, null);
        }
    }

    public void info(Object message)
    {
        if (logger.isInfoEnabled())
        {
            submit(ADLevel.INFO, message, null);
        }
    }

    public void warn(Object message)
    {
        if (logger.isWarnEnabled())
        {
            submit(ADLevel.WARN, message, null);
        }
    }

    public void warn(Object message, Throwable t)
    {
        if (logger.isWarnEnabled())
        {
            submit(ADLevel.WARN, message, t);
        }
    }

    public void error(Object message)
    {
        if (logger.isErrorEnabled())
        {
            submit(ADLevel.ERROR, message, null);
        }
    }

    public void error(Object message, Throwable t)
    {
        if (logger.isErrorEnabled())
        {
            submit(ADLevel.ERROR, message, t);
        }
    }
}
