/*
 * Counts how often each caller stack was seen for one traced method. addStackTrace reduces a stack
 * to a string key and bumps that key's counter, while totalStackTraces counts every call and the
 * number of distinct keys gives the unique count.
 */
package com.fenvetra.ee.agent.util.calltracer.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class for storing an allocation trace with a certain depth for a method
 *
 */
public class AllocationTraces {
	
	private static final String APPDYNAMICS_PKG = "singularity";
	public static final int ALLOCATION_STACK_DEPTH = 10;
	
	private static final String NEW_LINE = "\n";
	
	private AtomicInteger totalStackTraces = new AtomicInteger(); 					// Total stack traces allocated for a trace key
	
	private Map<String, AtomicInteger> allocationTraces = new ConcurrentHashMap<String, AtomicInteger>();
	
	public void addStackTrace(StackTraceElement[] traceElements) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (StackTraceElement traceElement : traceElements) {
			if (!traceElement.toString().contains(APPDYNAMICS_PKG)) {
				// Frames containing the filter text are dropped. Of the rest, the first is skipped
				// and the next ten are joined with newlines, since the loop breaks once i reaches
				// 11.
				if (i > 0)
					sb.append(traceElement).append(NEW_LINE);
				i++;
			}
			if (i > ALLOCATION_STACK_DEPTH) {
				break;
			}
		}
		
		String trace = sb.toString();
		AtomicInteger count = allocationTraces.get(trace);		
		if (count == null)  {
			allocationTraces.put(trace, new AtomicInteger(1));
		} else {
			count.incrementAndGet();
		} 
		
		totalStackTraces.incrementAndGet();
	}
	
	public Map<String, AtomicInteger> getAllocationTraces() {
		return allocationTraces;
	}

	public int getTotalUniqueStackTraces() {
		return allocationTraces.size();
	}

	public int getTotalStackTraces() {
		return this.totalStackTraces.get();
	}
}
