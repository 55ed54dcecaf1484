/*
 * Decides whether enough class memory remains to run a retransform, reading pool figures through a
 * MemoryUsageInfo. initializeMemoryMXBean must run first; until then the check finds no memory
 * info and allows the retransform. isMemoryAvailableForRetransform stores the max and used values
 * it read in fields. getLimitReachedMessage reports those stored values, so the message reflects
 * only the most recent check that got past the early returns.
 */
package com.fenvetra.ee.agent.appagent.services.management;

import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryLimitCheck;

/**
 * Class used to perform JVM Memory Limit Checks for classes
 */
public class MemoryLimitCheck implements IMemoryLimitCheck {

	public static final int MB_MULTIPLIER=1024*1024;
	private static final MemoryLimitCheck _instance = new MemoryLimitCheck();
	private final MemoryUsageInfo memoryUsageInfo;

	public static MemoryLimitCheck getInstance(){
		return _instance;
	}
		
	/**
	 * The default threshold is 5 * 1048576 = 5242880 bytes; the setter replaces it with a count
	 * given in megabytes.
	 */
	private long minClassMemoryNeededForRetransform = 5*MB_MULTIPLIER; 
	private boolean classMemoryLimitCheckEnabled=true;
	
	
	private long max;
	private long used;
	

	
	public MemoryLimitCheck(){
	    this(new MemoryUsageInfo());
	}
	
	protected MemoryLimitCheck(MemoryUsageInfo memoryUsageInfo){
	    this.memoryUsageInfo = memoryUsageInfo;
	}

	public void setMinClassMemoryInMBNeededForRetransform(int minClassMemoryInMB) {
		this.minClassMemoryNeededForRetransform = minClassMemoryInMB*MB_MULTIPLIER;
	}

	public void setClassMemoryLimitCheckEnabled(boolean classMemoryLimitCheckEnabled) {
		this.classMemoryLimitCheckEnabled = classMemoryLimitCheckEnabled;
	}

	public void initializeMemoryMXBean(){
	    memoryUsageInfo.initializeMemoryMXBean();
	}
	
	public boolean isMemoryAvailableForRetransform(){
		if(!classMemoryLimitCheckEnabled){
			return true;
		}

		if(!memoryUsageInfo.isMemoryInfoAvailable()){
		    //if the memory  management objects are not availble then return true.
		    return true;
		}
		
		max = memoryUsageInfo.getMaxAllocatedMemory();

		//update used memory
		used = memoryUsageInfo.getUsedMemoryFromLastUpdate();
	
		if(max> used){
			long availableMemory = max-used;
			// Example: max 64 MB and used 60 MB leave 4 MB free, which is below the 5 MB default,
			// so this returns false. Exactly 5 MB free also returns false, because the comparison
			// is strict.
			return (availableMemory>minClassMemoryNeededForRetransform);
		}

		//if we dont have a max , let us return true
		return true;
	}
	
	public String getLimitReachedMessage(String context){
		StringBuilder sb = new StringBuilder(512);
		sb.append("Not running ").append(context).append(", Class memory ");
		sb.append("used ["+used+"], max["+max+"],");
		sb.append(" available ["+ (max-used)+"] is < "+
				minClassMemoryNeededForRetransform);

		sb.append(" You may consider increasing the max class memory size (also known as Perm Gen in Sun JVM) in your JVM startup parameters (e.g. For Sun JVM : -XX:PermSize=<..>m -XX:MaxPermSize=<..>m");
		
		return sb.toString();
		
	}
	
	
}
