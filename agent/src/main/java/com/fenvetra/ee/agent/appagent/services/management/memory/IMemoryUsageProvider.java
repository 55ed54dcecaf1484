package com.fenvetra.ee.agent.appagent.services.management.memory;

import java.lang.management.MemoryUsage;
import java.util.Set;

/**
 * Abstracts the memory checker use statistics on the agent layer
 */
public interface IMemoryUsageProvider {

	/**
	 * @return the minorGCCount
	 */
	public abstract long getMinorGCCount();

	/**
	 * @return the majorGCCount
	 */
	public abstract long getMajorGCCount();

	/**
	 * @return the minorGCTime
	 */
	public abstract long getMinorGCTime();

	/**
	 * @return the majorGCTime
	 */
	public abstract long getMajorGCTime();

	/**
	 * @return the heapMemoryUsage
	 */
	public abstract MemoryUsage getHeapMemoryUsage();

	/**
	 * @return true if not currently tracking minor GC beans
	 */
	public abstract boolean isMinorGCBeanNull();

	/**
	 * @return true if not currently tracking major GC beans
	 */
	public abstract boolean isMajorGCBeanNull();
	
	/**
	 * Selects which garbage collector beans count as minor and which as major, by collector name,
	 * for the counts and times reported above.
	 */
	public abstract void initGCBeans(Set<String> minorNames, Set<String> majorNames);
}
