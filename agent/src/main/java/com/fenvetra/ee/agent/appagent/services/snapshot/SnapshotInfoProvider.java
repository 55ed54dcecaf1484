/*
 * Exposes snapshot activity counters through an MBean interface and passes through JDBC and
 * custom-activity sampling thresholds from the snapshot service. Callers bump counters as
 * snapshots start and finish and as call stacks are sampled, and the getters report the current
 * values. When detail mode is on, each completed snapshot is also tallied by transaction name, and
 * by policy name when one is given, in maps created on first use. resetCounts zeroes the completed
 * and sample counters and empties those maps but leaves the running-snapshot count alone.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.AMBeanBase;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

class SnapshotInfoProvider extends AMBeanBase implements SnapshotInfoProviderMBean, ISnapshotInfoProvider
{
    private final ITransactionSnapshotService snapshotService;
    private volatile int numberCompletedSnapshots;
    private volatile int droppedSnapshotCallstackSamples;
    private volatile int callstackSamplesTaken;

    /**
     * Atomic so that concurrent increment and decrement pairs from different threads both land;
     * resetCounts never touches it.
     */
    private final IAgentAtomicInteger numberCurrentSnapshots = new AgentAtomicIntegerImpl();

    // Maps of the snapshot counts by BT/policy names. This optional data only gets populated if
    // 'detail mode' is on in this MBean; the maps are created lazily on first use.
    private volatile ConcurrentMap<String, ADInteger> snapshotCountsByTransaction;
    private volatile ConcurrentMap<String, ADInteger> snapshotCountsByPolicy;
    
    /**
     * Read on every completion: when false, no per-name tallies are recorded and the per-name
     * reports return the not-in-detail-mode text.
     */
    private volatile boolean detailMode;
    
    SnapshotInfoProvider(final ITransactionSnapshotService snapshotService, final IADLogger logger)
    {
        super(logger);
        this.snapshotService = snapshotService;
    }

    /** {@inheritDoc} **/
	@Override
	protected String getMBeanTypeName()
	{
		return "SnapshotInfoProvider";
	}
	
    @Override
    public void setDetailMode(boolean detailMode)
    {
        this.detailMode = detailMode;
        // Switching detail mode off empties the transaction map if it exists but keeps the map
        // object, so it is reused when detail mode comes back on.
        if(!detailMode)
        {
            if(snapshotCountsByTransaction != null) 
            {
                snapshotCountsByTransaction.clear();
            }
        }
    }

    @Override
    public boolean isDetailMode()
    {
        return detailMode;
    }
    
    @Override
    public void incrementNumberOfCurrentSnapshots() 
    {         
        numberCurrentSnapshots.incrementAndGet();        
    }
    
    @Override
    public void decrementNumberOfCurrentSnapshots() 
    {         
        numberCurrentSnapshots.decrementAndGet();        
    }

    @Override
    public void incrementCompletedShapshots(String tranName, String policyName)
    {
        // Unsynchronized increment of a volatile counter
        numberCompletedSnapshots++;        
        
        if(detailMode)
        {
            // Double-checked creation: the outer test skips the lock once the map exists, and the
            // inner test under the lock stops two threads that both saw null from each installing
            // a map and one losing its counts; the volatile field lets other threads see the
            // finished map.
            if(snapshotCountsByTransaction == null) 
            {
                synchronized(this) 
                {
                    if(snapshotCountsByTransaction == null) 
                    {
                        snapshotCountsByTransaction=new ADConcurrentHashMap<String, ADInteger>();
                    }
                }
            }
            incrementCountInMap(snapshotCountsByTransaction, tranName);
            
            // A null or empty policy name skips the policy tally, so the policy map can stay null
            // while the transaction map fills.
            if(!StringOperations.isEmpty(policyName)) 
            {
                if(snapshotCountsByPolicy == null) 
                {
                    synchronized(this) 
                    {
                        if(snapshotCountsByPolicy== null) 
                        {
                            snapshotCountsByPolicy = new ADConcurrentHashMap<String, ADInteger>();
                        }
                    }
                }
                incrementCountInMap(snapshotCountsByPolicy,policyName);
            }
        }
    }

    /**
     * Gets or creates the counter for the key, then increments it. Example: two threads both find
     * no "checkout" entry and each build a zero counter; putIfAbsent stores the first one and
     * hands it back to the second thread, which switches to it, so the count ends at 2 rather than
     * 1.
     */
    private void incrementCountInMap(ConcurrentMap<String, ADInteger> map, String key)
    {
        ADInteger count = map.get(key);
        // putIfAbsent keeps the counter another thread may have inserted first
        if (count == null)
        {
            count = new ADInteger(0);
            ADInteger oldCount = map.putIfAbsent(key, count);

            if (oldCount != null)
            {
                count = oldCount;
            }
        }

        // The increment acts on the shared counter object, so the map itself is written only when
        // a key is new.
        count.increment();
    }

    @Override
    public boolean isShowRawSQL()
    {
        return snapshotService.showRawSQL();
    }

    @Override
    public int getMinDurationForJDBCCallSample()
    {
        return snapshotService.getAppropriateMinDurationForJDBCCallSample();
    }
    
    @Override
    public int getMinDurationForJDBCResultSetIterationSample()
    {
        // Same duration as for a JDBC call
        return snapshotService.getAppropriateMinDurationForJDBCCallSample();
    }

    @Override
    public int getMinDurationForCustomActivityHandOffCallSample()
    {
        return snapshotService.getMinDurationForCustomActivityHandOffCallSample();
    }

    @Override
    public boolean isShouldOptimizeCustomActivityHandOffCallForSampling()
    {
        return snapshotService.isShouldOptimizeCustomActivityHandOffCallForSampling();
    }
    
    @Override
    public int getNumberOfShapshotsCurrentlyRunning()
    {
        return numberCurrentSnapshots.get();
    }

    @Override
    public int getNumberOfSnapshotsCompleted()
    {
        return numberCompletedSnapshots;
    }
    
    @Override
    public int getNumberOfDroppedCallstackSamples()
    {
        return droppedSnapshotCallstackSamples;
    }
    
    @Override
    public int getNumberOfCallstackSamplesTaken()
    {
        return callstackSamplesTaken;
    }

    @Override
    public String getNumberOfSnapshotsCompletedByTransaction()
    {
        // Null means no completion has been recorded in detail mode since construction, which
        // gives a different text from an existing but empty map.
        if(snapshotCountsByTransaction != null) 
        {
            return getNumberOfSnapshotsCompletedByFromMap(snapshotCountsByTransaction);
        }
        
        return "No data available";
    }
    
    @Override
    public String getNumberOfSnapshotsCompletedByPolicy()
    {
        if(snapshotCountsByPolicy != null) 
        {
            return getNumberOfSnapshotsCompletedByFromMap(snapshotCountsByPolicy);
        }
        
        return "No data available";
    }
    
    private String getNumberOfSnapshotsCompletedByFromMap(Map<String, ADInteger> map)
    {
        StringBuilder sb = new StringBuilder();
        // An existing map with detail mode now off reports the not-in-detail-mode text instead of
        // its stale counts.
        if(!detailMode) 
        {
            sb.append("Not in detail mode - snapshot counts not available");
        } 
        else
        {
            if(map != null) 
            {
                for(Iterator<Map.Entry<String, ADInteger>> iter = map.entrySet().iterator(); iter.hasNext();)  
                {
                    Map.Entry<String, ADInteger> entry = iter.next();
                    String tranName = entry.getKey();
                    ADInteger count = entry.getValue();
                    // A newline goes before every entry except the first, so there is no trailing
                    // newline: entries a=3 and b=1 give "a 3\nb 1", in the map's iteration order,
                    // and an empty map gives "".
                    if(sb.length()> 0) 
                    {
                        sb.append('\n');
                    }
                    sb.append(String.format("%s %d", tranName, count.get()));
                }
            }
        }
        
        return sb.toString();
    }
    
    @Override
    public void incrementDroppedCallstackSamples()
    {
        // Unsynchronized increment of a volatile counter
        droppedSnapshotCallstackSamples++;
    }

    @Override
    public void incrementCallstackSamplesTaken()
    {
        // Unsynchronized increment of a volatile counter
        callstackSamplesTaken++;
    }

    @Override
    public void resetCounts()
    {
        // The running-snapshot count is left alone because it tracks snapshots still in flight;
        // zeroing it while two were running would let their two later decrements drive it to -2.
        callstackSamplesTaken   = 0;
        droppedSnapshotCallstackSamples = 0;
        numberCompletedSnapshots = 0;
        
        // The maps are cleared, not set back to null, so after a reset the per-name reports return
        // an empty string in detail mode rather than "No data available".
        if(snapshotCountsByTransaction != null) 
        {
            snapshotCountsByTransaction.clear();
        }
        
        if(snapshotCountsByPolicy != null) 
        {
            snapshotCountsByPolicy.clear();
        }
    }
}
