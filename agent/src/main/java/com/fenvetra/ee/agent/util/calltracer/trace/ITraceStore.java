/*
 * Contract between the call-trace interceptor, which asks getAllocationTracesForEdit for a
 * container to record into, and the reporting service, which reads, toggles and clears the store.
 */
package com.fenvetra.ee.agent.util.calltracer.trace;

import com.fenvetra.ee.util.reflect.ClassCacheHashKey;

import java.util.Map;

/**
 * Interface to lay out how trace store has to work 
 *
 */
public interface ITraceStore {

	public boolean isTracingEnabled();

	public void setTraceEnabled(boolean enable);

	public AllocationTraces getAllocationTracesForEdit(ClassCacheHashKey key);

	public AllocationTraces getAllocationTracesFor(ClassCacheHashKey key);

	public Map<ClassCacheHashKey, AllocationTraces> getAllAllocationTraces();

	public void clear();

}
