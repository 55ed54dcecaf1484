/*
 * Finds the JVM memory pool that holds class metadata by matching pool names against a fixed list,
 * then reports that pool's max and used bytes. initializeMemoryMXBean must be called before the
 * getters return real figures; until then they return the -1 sentinels.
 */
package com.fenvetra.ee.agent.appagent.services.management;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.List;

public class MemoryUsageInfo {
    
    private static final IADLogger logger = ADLoggerFactory
                .getLogger("com.fenvetra.management.MemoryUsageInfo");

    /**
     * Names are matched exactly against MemoryPoolMXBean.getName(), so a JVM that exposes none of
     * them leaves the info unavailable.
     */
    private static final String [] trackableClassMemPoolNames = new String[] {"Metaspace", "PS Perm Gen", "CMS Perm Gen", "Perm Gen"};
    
    
    public static final long SENTINAL_FOR_MAX_WHEN_NOTAVAILABLE = -1;
    public static final long SENTINAL_FOR_USED_WHEN_NOTAVAILABLE = -1;
    
    private MemoryPoolMXBean trackableClassMemoryMXBean = null;
    
    private boolean memoryInfoAvailable = false;
    
    public void initializeMemoryMXBean(){
        
        List<MemoryPoolMXBean> memoryPoolMXBeans = getMemoryPoolMXBeans();
        
        
        // Every pool is scanned, and the break only leaves the inner name loop. When several pools
        // match, the last one becomes the tracked bean, while the flag stays true if any match had
        // a positive max.
        for (MemoryPoolMXBean memoryPoolMXBean : memoryPoolMXBeans) {
        	
        	for(String classMemPoolName: trackableClassMemPoolNames){
        		if (classMemPoolName.equals(memoryPoolMXBean.getName())){
                    trackableClassMemoryMXBean = memoryPoolMXBean;
                    long max = trackableClassMemoryMXBean.getUsage().getMax();
                    logger.info("MemoryMXBean available for "+classMemPoolName+" with max "+ max);
                    
                    // A max of zero, or -1 when MemoryUsage reports it as undefined, leaves the
                    // flag false, so the limit check is skipped.
                    if(max > 0){                        
                        memoryInfoAvailable=true;
                    }
                    
                    break;
                }
        	}
        }
    }
    
    protected List<MemoryPoolMXBean> getMemoryPoolMXBeans(){
        return ManagementFactory.getMemoryPoolMXBeans();
    }
    
    
    public boolean isMemoryInfoAvailable(){
        return memoryInfoAvailable;
    }
    
    public long getMaxAllocatedMemory(){
        if(memoryInfoAvailable){
            return trackableClassMemoryMXBean.getUsage().getMax();    
        }
        
        return SENTINAL_FOR_MAX_WHEN_NOTAVAILABLE;
    }
    
    public long getUsedMemoryFromLastUpdate(){
        if(memoryInfoAvailable){
            return trackableClassMemoryMXBean.getUsage().getUsed();     
        }
        
        return SENTINAL_FOR_USED_WHEN_NOTAVAILABLE;
        
    }
    
    /**
     * This reads the bean without checking the flag, so it needs initializeMemoryMXBean to have
     * matched a pool.
     */
    public long getAvailableMemory(){
        long max = trackableClassMemoryMXBean.getUsage().getMax();
        long used = trackableClassMemoryMXBean.getUsage().getUsed();
        return max-used;        
    }
    

}
