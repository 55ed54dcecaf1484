/*
 * Keeps one context object per thread in a map whose thread keys are held weakly and compared by
 * identity, so a stored context does not keep its thread reachable. When a scheduler manager is
 * given, the constructor registers a task on the agent's global scheduler that calls
 * purgeStaleEntries on the map. All lookups, saves and removals go straight to that one map, and a
 * null thread makes each of them a no-op.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

import java.util.EnumSet;

/**
 * Holds one context object per thread, without keeping threads alive: the threads are weak keys
 * compared by identity, and the entries of ended (collected) threads are purged every minute.
 */
public class ThreadMapContainer<T>
{
    /**
     * Used as both the initial delay and the delay between purges, so the first purge runs one
     * period after construction.
     */
    public static final long PURGE_PERIOD_SECONDS = 60L;

    /**
     * The initial capacity is 64, and values are held strongly, so a context stays until it is
     * removed or its key is purged.
     */
    private final AdaptableConcurrentHashMap<Thread, T> contexts = new AdaptableConcurrentHashMap<Thread, T>(64,
            AdaptableConcurrentHashMap.ReferenceType.WEAK, AdaptableConcurrentHashMap.ReferenceType.STRONG,
            EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS));

    public ThreadMapContainer(final ILogger logger, IAgentSchedulerManager schedulerManager)
    {
        if (schedulerManager != null)
        {
            try
            {
                // A scheduling failure is caught and only logged, so the container can still be
                // used without the periodic purge.
                schedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(new IAgentRunnable()
                {
                    public void run()
                    {
                        contexts.purgeStaleEntries();
                    }
                }, PURGE_PERIOD_SECONDS, PURGE_PERIOD_SECONDS, AgentTimeUnit.SECONDS);
            }
            catch (RuntimeException e)
            {
                if (logger != null)
                {
                    logger.warn("Thread context purge not scheduled; ended threads are purged on writes only", e);
                }
            }
        }
    }

    public T retrieveContextForThread(Thread t)
    {
        return t == null ? null : contexts.get(t);
    }

    public void saveContextForThread(Thread t, T context)
    {
        if (t == null)
        {
            return;
        }
        // Saving null removes the entry instead of storing null, so a later retrieve returns null
        // for both cases.
        if (context == null)
        {
            contexts.remove(t);
        }
        else
        {
            contexts.put(t, context);
        }
    }

    public T removeContextForThread(Thread t)
    {
        return t == null ? null : contexts.remove(t);
    }

    public void clear()
    {
        contexts.clear();
    }

    public int size()
    {
        return contexts.size();
    }
}
