package com.fenvetra.ee.util.spi;

import com.fenvetra.ee.util.javaspecific.scheduler.IAgentSchedulerMeasurerProvider;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;

/**
 * A scheduler backed by a thread pool, with a bounded queue and a logger for its own problems.
 */
public interface IAgentScheduledThreadPoolExecutor extends IAgentScheduledExecutorService
{
    public boolean remove(IAgentRunnable task);

    /**
     * look writes through this logger, so it should be set before look is called.
     */
    public void setLogger(ILogger logger);

    /**
     * Logs the state of the pool and its queue.
     */
    public void look();

    public void setLimit(int queueLimit);

    public void setGuardAgainstNanoTimeInconsistencies();

    public void setAgentSchedulerMeasurerProvider(IAgentSchedulerMeasurerProvider agentSchedulerMeasurerProvider);
}
