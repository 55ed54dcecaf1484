/*
 * Keeps a per-thread stack of reusable PoolingHashMaps. checkout pops the most recently returned
 * map, or creates one with an entry factory of 40 when the stack is empty. checkin clears a map
 * and pushes it while fewer than MAX_SIZE are held. clearCurrentThread drops the calling thread's
 * stack, and clearAllThreads asks the ClearableThreadLocal to drop every thread's stack.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.poolable.PoolableEntryFactory;
import com.fenvetra.ee.util.collections.poolable.PoolingHashMap;

import java.util.ArrayList;
import java.util.List;

public class ThreadLocalPoolingHashMapPool {
	
	public static final int MAX_SIZE = 20;
	
	private static ClearableThreadLocal<List<PoolingHashMap>> threadLocal = new ClearableThreadLocal<List<PoolingHashMap>>() {

		protected List<PoolingHashMap> initialValue() {
			return new ArrayList<PoolingHashMap>();
			
		}
		
	};
	
	public static PoolingHashMap checkout() {
		List<PoolingHashMap> pool = threadLocal.get();
		int size = pool.size();
		if (size > 0) {
			// Removing from the end of the ArrayList needs no shifting, so the pool behaves as a
			// LIFO stack.
			return pool.remove(size-1);
		}
		else {
			return new PoolingHashMap(new PoolableEntryFactory(40));
		}
	}
	
	public static void checkin(PoolingHashMap toCheckin) {
		List<PoolingHashMap> pool = threadLocal.get();
		int size = pool.size();
		// With 20 maps already pooled, the returned map is neither cleared nor kept and is left
		// for the garbage collector.
		if (size < MAX_SIZE) {
			toCheckin.clear();
			pool.add(toCheckin);
		}
	}

	public static void clearCurrentThread() {
		threadLocal.remove();
	}

	public static void clearAllThreads() {
		try {
			threadLocal.unsafeClear();
		}
		catch (Exception e) {
			// Failures here are ignored; a missed cleanup is acceptable.
		}
	}
}
