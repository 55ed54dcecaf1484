/*
 * Periodic task that samples ADConcurrentHashMap's registry of weakly referenced instances and
 * logs how many maps are registered and how many entries they hold. Each run clears the per-run
 * totals, computes the change in map count since the previous run, sums the sizes of the maps
 * still reachable and logs the figures. The getters expose the figures of the latest run, and
 * lastNMaps carries over between runs.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.memory;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class ADConcurrentHashMapTracker implements IAgentRunnable
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.diagnostics.ADConcurrentHashMapTracker");
    /**
     * MemoryMonitor schedules this task with this period and run() divides by it, so the rate is
     * per second only while both use the same value.
     */
    public static int SCHEDULE_INTERVAL_SEC = 60;
    public static boolean DEFAULT_ENABLED = true;
    
    private int lastNMaps;
    private int lastAverageMapEntries;
    private int lastTotalEntries;
    private double nMapDelta;
    
    @Override
    public void run()
    {
        reset();
        
        ConcurrentHashMap<WeakReference<ADConcurrentHashMap>, Object> instanceTracker = ADConcurrentHashMap.getInstanceTracker();
        
        // Update number of maps delta
        int currentSize = instanceTracker.size();
        // Maps per second since the previous run: 120 maps now and 60 before, with a 60 s
        // interval, gives (120-60)/60 = 1.0; the first run compares against 0.
        nMapDelta = (double)(currentSize - lastNMaps) / SCHEDULE_INTERVAL_SEC;
        lastNMaps = currentSize;
        
        Iterator<WeakReference<ADConcurrentHashMap>> iter = instanceTracker.keySet().iterator();
        while(iter.hasNext())
        {
            WeakReference<ADConcurrentHashMap> weakToProcess = iter.next();
            
            ADConcurrentHashMap toProcess = weakToProcess.get();
            // A map that has been garbage collected leaves a cleared reference whose get() returns
            // null, so it adds nothing to the total.
            if(toProcess != null)
            {
                lastTotalEntries += toProcess.size();
                // Integer division by the registry size, which also counts cleared references; for
                // example, 250 entries over 4 registered maps gives 62.
                lastAverageMapEntries = lastTotalEntries/instanceTracker.size();
            }
        
        }
        
        logStatistics();
    }
    
    // lastNMaps is kept across runs so that the delta can be computed
    private void reset()
    {
        lastTotalEntries =0;
        lastAverageMapEntries = 0;
    }

    public int getLastNMaps()
    {
        return lastNMaps;
    }

    public int getLastAverageMapEntries()
    {
        return lastAverageMapEntries;
    }
    
    public int getLastTotalEntries()
    {
        return lastTotalEntries;
    }

    public double getnMapDelta()
    {
        return nMapDelta;
    }

    private void logStatistics()
    {
        logger.info("***** ADConcurrentHashMapTracker Stats *****");
        
        logger.info("Total number of maps: " + lastNMaps);
        logger.info("Total number of entries: " + lastTotalEntries);
        logger.info("Average number of entries in each map: " + lastAverageMapEntries);
    }
    
    
}
