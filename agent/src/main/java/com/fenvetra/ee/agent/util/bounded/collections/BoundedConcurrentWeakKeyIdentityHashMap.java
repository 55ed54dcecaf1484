package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.util.collections.bounded.BoundedCollectionLimits;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.EnumSet;

/**
 * A bounded map with weak keys compared by identity. Entries whose key was collected are purged
 * every minute by the agent's global scheduler, and the stale entry listener (if given) is told
 * their value.
 */
public class BoundedConcurrentWeakKeyIdentityHashMap<K, V> extends BoundedConcurrentWeakHashMap<K, V>
{
    public static final int CLEANING_PERIOD_IN_SECONDS = 60;

    public BoundedConcurrentWeakKeyIdentityHashMap(IAgentSchedulerManager schedulerManager, int upperLimit, String serviceName,
                                                   String propertyName, StaleEntryListener<V> staleEntryListener, ILogger logger)
    {
        // Keys compare by identity, the period is fixed at 60 seconds and the default bounds
        // policy applies.
        super(schedulerManager, CLEANING_PERIOD_IN_SECONDS, upperLimit, BoundedCollectionLimits.DEFAULT_BOUNDS_POLICY, serviceName,
                propertyName, EnumSet.of(Option.IDENTITY_COMPARISONS), logger);
        // A null listener leaves the inherited listener as it is.
        if (staleEntryListener != null)
        {
            setStaleEntryListener(staleEntryListener);
        }
    }
}
