package com.fenvetra.ee.agent.configuration.impl;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

/**
 * Static access to the one AgentSchedulerManagerInstance of the agent, for code that is not
 * given the manager by injection. init builds it (once; later calls return the same manager);
 * the other calls throw IllegalStateException before init.
 */
public final class AgentSchedulerManager
{
    /**
     * Volatile so getInstance can read it without the lock; every write happens under the class
     * lock.
     */
    private static volatile IAgentSchedulerManager instance;

    private AgentSchedulerManager()
    {
    }

    /**
     * Once a manager exists, later calls ignore their arguments and return it unchanged.
     */
    public static synchronized IAgentSchedulerManager init(ILogger logger, AgentSchedulerThreadPoolExecutorFactory schedulerThreadPoolExecutorFactory)
    {
        if (instance == null)
        {
            instance = new AgentSchedulerManagerInstance(logger, schedulerThreadPoolExecutorFactory);
        }
        return instance;
    }

    /**
     * Replaces the manager (for a restart of the kernel, or tests).
     */
    public static synchronized void setInstance(IAgentSchedulerManager manager)
    {
        instance = manager;
    }

    public static IAgentSchedulerManager getInstance()
    {
        // Read once into a local, so a concurrent shutdownNow clearing the field cannot turn a
        // passed check into a null return.
        IAgentSchedulerManager m = instance;
        if (m == null)
        {
            throw new IllegalStateException("Agent Scheduler Manager not initialized");
        }
        return m;
    }

    public static IAgentScheduledThreadPoolExecutor getAgentGlobalScheduler()
    {
        return getInstance().getAgentGlobalScheduler();
    }

    public static IAgentScheduledExecutorService getAgentOutlierEvaluator()
    {
        return getInstance().getAgentOutlierEvaluator();
    }

    /**
     * Shuts every pool down and forgets the manager, so a later init builds a new one. Does
     * nothing when init never ran.
     */
    public static synchronized void shutdownNow()
    {
        IAgentSchedulerManager m = instance;
        // Cleared before the pools are shut down. Even if m.shutdownNow throws, the next init then
        // builds a fresh manager.
        instance = null;
        if (m != null)
        {
            m.shutdownNow();
        }
    }
}
