/*
 * Holds per-method trace counters for the call tracer and caps how much is collected.
 * getAllocationTracesForEdit hands out an AllocationTraces for a method only while the caps allow;
 * otherwise it returns null, so the caller skips recording. getAllAllocationTraces exposes the
 * live map for reporting, and clear empties it.
 */
package com.fenvetra.ee.agent.util.calltracer.trace;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.reflect.ClassCacheHashKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * class for storing allocations 
 *
 */
public class AllocationTraceStore implements ITraceStore {
	
	/**
	 * Static, so every instance shares one map and clear on any instance empties it for all, while
	 * the limits below stay per instance.
	 */
	private static Map<ClassCacheHashKey, AllocationTraces> tracesMap = new ConcurrentHashMap<ClassCacheHashKey, AllocationTraces>();
	
	/**
	 * Defaults: at most 5 traced methods at once, and per method 50 recorded stacks or 20 distinct
	 * ones.
	 */
	private static final int MAX_CONCURRENT_TRACES = 5; 
	private static final int MAX_TOTAL_TRACES = 50;
	private static final int MAX_UNIQUE_TRACES = 20;
	
	private int maxConcurrentTraces;			// Max concurrent traces 
	private int maxTotalTraces;					// Total traces dumped for a method 
	private int maxUniqueTraces;
	
	private boolean traceEnabled;				// Initially we disable tracing
	
	
	private IADLogger logger;
	
	public AllocationTraceStore(IADLogger logger) {
		this(logger, MAX_CONCURRENT_TRACES, MAX_TOTAL_TRACES, MAX_UNIQUE_TRACES);
	}
	
	public AllocationTraceStore(IADLogger logger, int maxConcurrentTraces, int maxTotalTraces, int maxUniqueTraces) {
		this.logger = logger;
		this.maxConcurrentTraces = maxConcurrentTraces;
		this.maxTotalTraces = maxTotalTraces;
		this.maxUniqueTraces = maxUniqueTraces;
	}
		
	public boolean isTracingEnabled() {
		return traceEnabled;
	}

	public void setTraceEnabled(boolean enable) {
		this.traceEnabled = enable;
	}

	public Map<ClassCacheHashKey, AllocationTraces> getAllAllocationTraces() {
		return tracesMap;
	}
	
	/** 
	 * Get the allocation traces for the given ClassCacheHashKey  
	 */
	public AllocationTraces getAllocationTracesFor(ClassCacheHashKey key) {
		return tracesMap.get(key);
	}
	
	public AllocationTraces getAllocationTracesForEdit(ClassCacheHashKey key) {
		AllocationTraces traces = tracesMap.get(key);
		if (traces == null) {
			// A new method is refused once the map holds maxConcurrentTraces keys. With the
			// defaults, the sixth distinct method gets null and a warning on each call until the
			// map is cleared.
			if (tracesMap.size() >= maxConcurrentTraces) {
				logger.warn("Max Concurrent Trace limit " + maxConcurrentTraces + " reached for. Traces will not be collected for " + key.getClassAndMethodName());
				return null;
			}
			traces = new AllocationTraces();
			tracesMap.put(key, traces);
			return traces;
		}
		else {
			// Checked before each add, so with the defaults recording stops at 50 stacks, or
			// sooner once 20 distinct ones exist.
			if (traces.getTotalStackTraces() < maxTotalTraces && traces.getTotalUniqueStackTraces() < maxUniqueTraces) {
				return traces;
			} 
			else {
				logger.warn("Max traces limit max total[" + maxTotalTraces + "], max unique[" + maxUniqueTraces + "] reached for " + key.getClassAndMethodName());
				return null;
			}
		}
	}

	public void clear() {
		tracesMap.clear();
	}

}
