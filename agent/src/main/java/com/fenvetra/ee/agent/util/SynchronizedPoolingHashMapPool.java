/*
 * Keeps a static pool of up to 100 empty PoolingHashMaps for reuse. checkout takes the most
 * recently returned map or builds a new one, and checkin clears a map and puts it back if there is
 * room. Both lock the singleton instance, which also guards the hit and miss counters that a
 * scheduled task logs and resets.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.poolable.PoolableEntryFactory;
import com.fenvetra.ee.util.collections.poolable.PoolingHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.ArrayList;
import java.util.List;

public class SynchronizedPoolingHashMapPool {
    public static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SynchronizedPoolingHashMap");
    public static final int MAX_SIZE = 100;
    public static final boolean debug = true;
    private static int hits = 0;
    private static int misses = 0;
    private static final SynchronizedPoolingHashMapPool instance = new SynchronizedPoolingHashMapPool();
    private static IAgentScheduledFuture future;

    private SynchronizedPoolingHashMapPool() {
        if (debug) {
            // The delays are in milliseconds: the first run comes after 1000*60*30 = 1,800,000 ms
            // (30 minutes), then one every 60,000 ms. debug is the constant true, so this task is
            // always scheduled.
            future = AgentSchedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(new IAgentRunnable() {
                public void run() {
                    synchronized (instance) {
                        SynchronizedPoolingHashMapPool.printStats();
                        hits = 0;
                        misses = 0;
                    }
                }
            }, 1000 * 60 * 30, 1000 * 60, AgentTimeUnit.MILLISECONDS);
        }
    }

    private List<PoolingHashMap> pool = new ArrayList<PoolingHashMap>();

    public static PoolingHashMap checkout(int maxEntriesToPool) {

        synchronized (instance) {
            int size = instance.pool.size();
            if (size > 0) {
                hits++;
                // Taking the last element avoids shifting the ArrayList and makes the pool work
                // like a stack.
                PoolingHashMap map = instance.pool.remove(size - 1);
                // sanity check that a pooled map was cleared before reuse
                if (map.size() > 0) {
                    throw new IllegalStateException("Map not recycled when checking out - " + new Throwable());
                }
                return map;
            }
            misses++;
        }
        // Built outside the lock; maxEntriesToPool only sizes maps created here, while a pooled
        // map keeps the factory it was first built with.
        return new PoolingHashMap(new PoolableEntryFactory(maxEntriesToPool));
    }

    public static void checkin(PoolingHashMap toCheckin) {
        synchronized (instance) {
            int size = instance.pool.size();
            // Once 100 maps are pooled, the returned map is neither cleared nor kept.
            if (size < MAX_SIZE) {
                toCheckin.clear();
                // sanity check that the map was cleared before returning it to the pool
                if (toCheckin.size() > 0) {
                    throw new IllegalStateException("Map not recycled when checking out - " + new Throwable());
                }
                instance.pool.add(toCheckin);
            }
        }
    }

    public static void printStats() {
        // Nothing is logged for a period that had no misses, even if it had hits.
        if (misses != 0) {
            logger.info("Hits [" + hits + "], Misses [" + misses + "]");
        }
    }
}
