package com.fenvetra.ee.agent.appagent.services.management.memory;

/**
 * Defines methods used to check and identify issues with low memory on the agent.
 */
public interface IMemoryLimitCheck {
	
    /**
     * Default minimum class memory, in MB, needed for a retransform.
     */
    public static final int DEFAULT_MIN_CLASS_MEMORY_FOR_RETRANSFORM = 5;
    
	/**
	 * Specify minimum memory threshold for a retransform
	 * @param minMemoryNeededForRetransform
	 */
	public abstract void setMinClassMemoryInMBNeededForRetransform(int minMemoryNeededForRetransform);
	
	/**
	 * Mutator used by memory limit logic to enable or disable memory limit checks.
	 * @param memoryLimitCheckEnabled
	 */
	public abstract void setClassMemoryLimitCheckEnabled(boolean memoryLimitCheckEnabled);
	
	/**
	 * Returns true if the current available memory meets the set threshold.
	 */
	public abstract boolean isMemoryAvailableForRetransform();
	
	/**
	 * Returns a message that more memory is required for "someTransformTask" than is currently configured
	 * 
	 * @param someTransformTask task that requires memory
	 * @return a message describing the reached memory limit
	 */
	public abstract String getLimitReachedMessage(String someTransformTask);
	
	/**
	 * Sets up the memory MX bean that the availability check reads; it is declared separately so
	 * implementations can defer it until it is needed.
	 */
	public abstract void initializeMemoryMXBean();
}
