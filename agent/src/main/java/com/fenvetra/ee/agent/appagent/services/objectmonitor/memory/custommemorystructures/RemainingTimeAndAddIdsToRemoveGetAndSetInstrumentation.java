package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.custommemorystructures;

import java.util.Set;

/**
 * This is a encapsulation for methods returns after adding an object to Registry.
 * 
 * @param remainingTime This is the remaining second from the collection configuration
 * @param addIdsToRemoveGetAndSetInstrumentation This is a list of object ids that will be evicted from structure
 */
public class RemainingTimeAndAddIdsToRemoveGetAndSetInstrumentation {
	
	private long time;
	private Set<Long> addIds;
	
	/**
	 * Holds the remaining time and the add ids as given; the set is stored and returned as the
	 * same reference, not copied.
	 */
	public RemainingTimeAndAddIdsToRemoveGetAndSetInstrumentation(long remainingTime, 
			Set<Long> addIdsToRemoveGetAndSetInstrumentation){
		this.time = remainingTime;
		this.addIds = addIdsToRemoveGetAndSetInstrumentation;
	}

	public long getTime() {
		return time;
	}


	public Set<Long> getAddIds() {
		return addIds;
	}
	
}
