/*
 * Keeps an LRU cache whose keys are held weakly, so entries drop out once their keys are garbage
 * collected. Each key is wrapped in a WeakKey whose reference is registered with refQueue.
 * removeDeadReferences drains that queue and removes each matching wrapper from wrappedMap. The
 * purge runs before manage and removeOld, in performAdditionalMaintenance, and in run, which the
 * constructor may schedule.
 */
package com.fenvetra.ee.agent.util.cache;

import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class WeakLRUCache<K,V> extends LRUCacheBase<K, V> implements IAgentRunnable
{
	/**
	 * Keeps its WeakKey so that a dequeued reference, whose referent is already gone, still leads
	 * to the exact map key.
	 */
	private class LRUWeakReference extends WeakReference<K> {
		WeakKey weakKey;

		LRUWeakReference(K reffedObject, WeakKey weakKey) {
			super(reffedObject, refQueue);
			this.weakKey = weakKey;
		}
	}
	
	private class WeakKey extends Key {
		
		private final LRUWeakReference ref;
		
		/**
		 * Cached while the key is alive, so a wrapper whose referent has been collected keeps its
		 * bucket and can still be removed.
		 */
		private final int hashValue;
		
		WeakKey(K actualKey)
		{
			ref = new LRUWeakReference(actualKey,WeakKey.this);
			// A null actualKey throws NullPointerException here.
			hashValue = actualKey.hashCode();
		}
		
		K getActualKey() {
			return ref.get();
		}
		
		public int hashCode() {
			return hashValue;
		}
		
		/**
		 * A wrapper equals itself; otherwise two wrappers match when their referents are the same
		 * object, or when the hashes agree and the referents are equal.
		 */
		public boolean equals(Object o) {
			boolean bReturn = (WeakKey.this == o);

			if (!bReturn)
			{
				if (o instanceof WeakLRUCache.WeakKey) {
					@SuppressWarnings("unchecked")
					WeakKey other = (WeakKey)o;
	
					K thisRef = ref.get();
					K otherRef = other.ref.get();
	
					bReturn = (thisRef == otherRef);
					if (!bReturn)
					{
						if (hashValue == other.hashValue)
						{
							if (thisRef != null) {
								bReturn = thisRef.equals(otherRef);
							} else {
								bReturn = (otherRef == null);
							}
						}
					}
				}
			}
			return bReturn;
		}
	}

    ReferenceQueue<? super K> refQueue = new ReferenceQueue<K>();
    /**
     * Counts purged entries; it is read only by toString.
     */
    private volatile int numGCdElementsRemoved;

	/**
	 * @param maxSize
	 * @param freePctIfMaxReached
	 */
	public WeakLRUCache(int maxSize, int freePctIfMaxReached, IAgentScheduledThreadPoolExecutor agentGlobalScheduler)
	{
		this(maxSize, freePctIfMaxReached, null, 0L,agentGlobalScheduler);
	}

	/**
	 * @param maxSize
	 * @param freePctIfMaxReached
	 * @param nameOfCache
	 */
	public WeakLRUCache(int maxSize, int freePctIfMaxReached,
			String nameOfCache, IAgentScheduledThreadPoolExecutor agentGlobalScheduler)
	{
		this(maxSize, freePctIfMaxReached, nameOfCache, 0L,agentGlobalScheduler);
	}

	/**
	 * @param maxSize
	 * @param nameOfCache
	 * @param maxInactiveTime
	 */
	public WeakLRUCache(int maxSize, int freePctIfMaxReached, String nameOfCache,
			long maxInactiveTime, IAgentScheduledThreadPoolExecutor agentGlobalScheduler)
	{
		this(maxSize, freePctIfMaxReached, nameOfCache, maxInactiveTime,
				null,agentGlobalScheduler);
	}
	
	/**
	 * @param maxSize
	 * @param freePctIfMaxReached
	 * @param maxInactiveTime
	 * @param deletionAdvisor
	 */
	public WeakLRUCache(int maxSize, int freePctIfMaxReached,
			String nameOfCache, long maxInactiveTime,
			ILRUCacheDeletionAdvisor<K, V> deletionAdvisor, IAgentScheduledThreadPoolExecutor agentGlobalScheduler)
	{
		super(maxSize, freePctIfMaxReached, nameOfCache, maxInactiveTime, deletionAdvisor, agentGlobalScheduler);
		// Both fields come from the base class. Without the base's schedule, run fires every
		// currentMonitorFrequency seconds, first after one period.
		if (!periodicMaintenanceScheduled)
		{
			agentGlobalScheduler.scheduleAtFixedRate(this,
					currentMonitorFrequency, currentMonitorFrequency,
					AgentTimeUnit.SECONDS);
		}
	}

	protected Key getKey(K actualKey)
	{
		return new WeakKey(actualKey);
	}

	protected void manage()
	{
		removeDeadReferences();
		super.manage();
	}
	
	void removeOld()
	{
		removeDeadReferences();
		super.removeOld();
	}
	
	protected void performAdditionalMaintenance()
	{
		removeDeadReferences();
	}

	private void removeDeadReferences()
	{
		LRUWeakReference refRemoved = null;
		// poll never blocks, so the loop stops once no collected reference is waiting. The cast
		// holds for the LRUWeakReference objects registered with this queue.
		while ((refRemoved = (LRUWeakReference) refQueue.poll()) != null) {
		  wrappedMap.remove(refRemoved.weakKey);
		  numGCdElementsRemoved++;
		}
	}

	@Override
	public void run()
	{
		removeDeadReferences();
	}
	
    public String toString()
    {
        StringBuilder sb =
                new StringBuilder(super.toString());
        sb.append("  number of GC'd elements removed = ").append(Integer.toString(numGCdElementsRemoved));
        return sb.toString();
    }
}
