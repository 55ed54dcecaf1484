/*
 * Builds a bounded map with weak keys and strong values. After the base map and its enforcer
 * exist, the constructor registers a periodic purge on the agent's global scheduler. The purge
 * task reaches the map only through a weak reference, so the scheduler does not keep a discarded
 * map alive, and on its first run after the map is gone the task cancels itself. schedulePurge is
 * static and accepts any AdaptableConcurrentHashMap.
 */
package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.lang.ref.WeakReference;
import java.util.EnumSet;

/**
 * A bounded map with weak keys compared by equals, whose collected entries are also purged every
 * cleaning period by the agent's global scheduler (not only on writes).
 */
public class BoundedConcurrentWeakHashMap<K, V> extends BoundedConcurrentReferenceHashMap<K, V>
{
    public BoundedConcurrentWeakHashMap(IAgentSchedulerManager schedulerManager, int cleaningPeriodInSeconds, int upperLimit,
                                        BoundsPolicy policy, String serviceName, String propertyName, ILogger logger)
    {
        // With no options, keys are compared with equals. Subclasses pass their own options
        // through the protected constructor.
        this(schedulerManager, cleaningPeriodInSeconds, upperLimit, policy, serviceName, propertyName, EnumSet.noneOf(Option.class), logger);
    }

    protected BoundedConcurrentWeakHashMap(IAgentSchedulerManager schedulerManager, int cleaningPeriodInSeconds, int upperLimit,
                                           BoundsPolicy policy, String serviceName, String propertyName, EnumSet<Option> options,
                                           final ILogger logger)
    {
        super(DEFAULT_INITIAL_CAPACITY, ReferenceType.WEAK, ReferenceType.STRONG, options, upperLimit, policy, null, serviceName,
                propertyName);
        schedulePurge(this, schedulerManager, cleaningPeriodInSeconds, logger);
    }

    static void schedulePurge(final AdaptableConcurrentHashMap<?, ?> map, IAgentSchedulerManager schedulerManager,
                              int periodInSeconds, final ILogger logger)
    {
        // Without a scheduler, or with a period of zero or less, no task is scheduled. For
        // example, a period of 0 leaves the map with no periodic purge.
        if (schedulerManager == null || periodInSeconds <= 0)
        {
            return;
        }
        final WeakReference<AdaptableConcurrentHashMap<?, ?>> mapRef = new WeakReference<AdaptableConcurrentHashMap<?, ?>>(map);
        // A one-element array lets the anonymous task read the future, which is stored only after
        // scheduleWithFixedDelay returns. A run that finds the future still null cannot cancel
        // itself.
        final IAgentScheduledFuture[] purgeTask = new IAgentScheduledFuture[1];
        try
        {
            purgeTask[0] = schedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(new IAgentRunnable()
            {
                public void run()
                {
                    AdaptableConcurrentHashMap<?, ?> target = mapRef.get();
                    // While the map is reachable, its stale entries are purged. Once it is gone,
                    // the task cancels itself if the future has been stored.
                    if (target != null)
                    {
                        target.purgeStaleEntries();
                    }
                    else if (purgeTask[0] != null)
                    {
                        // the map was discarded: the task ends with it
                        purgeTask[0].cancel(false);
                    }
                }
            }, periodInSeconds, periodInSeconds, AgentTimeUnit.SECONDS);
        }
        catch (RuntimeException e)
        {
            // without the scheduler, collected entries are still purged on writes
            if (logger != null)
            {
                logger.warn("Could not schedule the cleaning of a weak map; it is cleaned on writes only", e);
            }
        }
    }
}
