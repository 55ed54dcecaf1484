package com.fenvetra.ee.util.javaspecific.collections;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The agent's concurrent map: a ConcurrentHashMap with the iteration helpers the agent code uses.
 * Every instance is entered (weakly) in a shared tracker, so diagnostics can count the agent's
 * maps and their entries; collected maps leave the tracker when it is read, and every
 * PURGE_EVERY registrations.
 */
public class ADConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V>
{
    private static final long serialVersionUID = 1L;

    /**
     * Every 1000th registration triggers a full scan of the tracker.
     */
    static final int PURGE_EVERY = 1000;

    /**
     * WeakReference keeps identity equality, so each map has exactly one entry and the tracker
     * does not keep maps alive; the value is only a marker.
     */
    private static final ConcurrentHashMap<WeakReference<ADConcurrentHashMap>, Object> INSTANCE_TRACKER =
            new ConcurrentHashMap<WeakReference<ADConcurrentHashMap>, Object>();
    private static final AtomicInteger REGISTRATIONS = new AtomicInteger();
    /**
     * Volatile so the switch is seen by threads that construct maps.
     */
    private static volatile boolean trackInstances = true;

    public ADConcurrentHashMap()
    {
        super();
        // Every map is registered once construction has finished.
        track();
    }

    public ADConcurrentHashMap(int initialCapacity)
    {
        super(initialCapacity);
        track();
    }

    public ADConcurrentHashMap(Map<? extends K, ? extends V> m)
    {
        super(m);
        track();
    }

    private void track()
    {
        if (!trackInstances)
        {
            return;
        }
        INSTANCE_TRACKER.put(new WeakReference<ADConcurrentHashMap>(this), Boolean.TRUE);
        // The counter runs across all maps, so the 1000th, 2000th and later registrations each
        // purge, whichever map triggers them.
        if (REGISTRATIONS.incrementAndGet() % PURGE_EVERY == 0)
        {
            purgeTracker();
        }
    }

    private static void purgeTracker()
    {
        // Iterating a ConcurrentHashMap while other threads register is allowed; new entries may
        // or may not be seen.
        for (Iterator<WeakReference<ADConcurrentHashMap>> it = INSTANCE_TRACKER.keySet().iterator(); it.hasNext(); )
        {
            if (it.next().get() == null)
            {
                it.remove();
            }
        }
    }

    /**
     * The live maps (weakly held), after dropping the collected ones.
     */
    public static ConcurrentHashMap<WeakReference<ADConcurrentHashMap>, Object> getInstanceTracker()
    {
        // A map may still be collected right after the purge, so callers must expect get() to
        // return null.
        purgeTracker();
        return INSTANCE_TRACKER;
    }

    /** Turns the tracking of new maps on or off (existing entries stay). */
    public static void setTrackInstances(boolean track)
    {
        // Switching off stops new registrations only; maps already entered stay.
        trackInstances = track;
    }

    public ADIterator<K> keySetIterator()
    {
        return new ADIterator<K>(keySet().iterator());
    }

    public ADIterator<V> valuesIterator()
    {
        return new ADIterator<V>(values().iterator());
    }

    /** A live view of the keys. */
    public Set<K> getAllKeys()
    {
        return keySet();
    }

    /** A live view of the values. */
    public Collection<V> getAllValues()
    {
        return values();
    }

    /** The size without the exactness guarantees (mappingCount, capped to int). */
    public int fastApproximateSize()
    {
        // mappingCount is an estimate while other threads change the map; for example
        // 3,000,000,000 entries report Integer.MAX_VALUE.
        long n = mappingCount();
        return n > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) n;
    }

    public boolean isADCHMEmpty()
    {
        return isEmpty();
    }
}
