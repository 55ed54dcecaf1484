/*
 * Accumulates backend call statistics into one SummaryStats per exit call name, each holding a
 * PriorityMap ordered by average time. process looks up or lazily creates the stats for the call
 * name, then hands the datum to processMap, which picks an update path by the map's current size.
 * getAndReset swaps the live map for an empty one and returns the filled map, so a caller reads
 * one interval's results while new data goes into the fresh map.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures.PriorityMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures.SummaryStats;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedPoolingHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointTypeHelper;
import com.fenvetra.ee.util.collections.poolable.PoolableEntryFactory;

import java.util.HashMap;
import java.util.Map;

public class TopKAlgorithm implements ITopKAlgorithm {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.topk.TopKAlgorithm");

    //maintain summary stats per exit call type(JDBC/HTTP/JMS/CALL etc.)
    private final PoolableEntryFactory<String, SummaryStats> entryFactory = new PoolableEntryFactory<String, SummaryStats>(1000);
    /**
     * Keyed by exit call name; its bound is the number of transaction entry point types, and its
     * entries come from the pooling factory above.
     */
    private Map<String, SummaryStats> summaryStatsMap = new BoundedPoolingHashMap<String, SummaryStats>(entryFactory, TransactionEntryPointTypeHelper.getNumberOfTransactionEntryPointTypes(), "TransactionMonitoringService", "TopKAlgorithm-summaryStatsMap-limit");


    private final static int MAX_SIZE_OF_TIME_MAP = 100;
   
    /**
     * process the given datum and maintains the TopK time map of the summary stats for its exit call type
     */
    @Override
    public void process(String toComponentId, String exitCallName, String snapshotGuid, int count, int timeTaken, int maxTimeTaken, int minTimeTaken, String detail) {
        SummaryStats summaryStats = getSummaryStats(exitCallName);

        PriorityMap timeMap = summaryStats.getTopKTimeMap();
        processMap(timeMap, MAX_SIZE_OF_TIME_MAP, toComponentId, exitCallName, snapshotGuid, count, timeTaken, maxTimeTaken, minTimeTaken, detail);

    }

    private void processMap(PriorityMap pm, int MAX_SIZE, String toComponentId, String exitCallName, String snapshotGuid, int count, int timeTaken, int maxTimeTaken, int minTimeTaken, String detail) {
        if (logger.isDebugEnabled()) {
            logger.debug("Processing[toComponentId="
                + toComponentId + ", exitCallName=" + exitCallName
                + ", snapshotGuid=" + snapshotGuid + ", count="
                + count + ", timeTaken=" + timeTaken + ", maxTimeTaken="
                + maxTimeTaken + ", minTimeTaken=" + minTimeTaken
                + ", detail=" + detail + "]");
        }

        // Example: at 99 entries the update-or-put call runs, while at 100 or more the evicting
        // variant runs instead.
        if (pm.pmSize() >= MAX_SIZE) {
            pm.updateIfExistsOrEvictAndPut(toComponentId, detail, snapshotGuid, exitCallName, count, timeTaken, maxTimeTaken, minTimeTaken);
        } else {
            pm.updateIfExistsOrPut(toComponentId, detail, snapshotGuid, exitCallName, count, timeTaken, maxTimeTaken, minTimeTaken);
        }
    }

    private SummaryStats getSummaryStats(String exitCallName) {
        // Creates and stores a SummaryStats on the first datum for a call name, so later data with
        // the same name reach the same PriorityMap.
        SummaryStats _summaryStats = summaryStatsMap.get(exitCallName);
        if (null == _summaryStats) {
            _summaryStats = new SummaryStats();
            summaryStatsMap.put(exitCallName, _summaryStats);
        }
        return _summaryStats;
    }


    /**
     * returns the collected summary stats per exit call type and starts a new map
     */
    @Override
    public Map<String, SummaryStats> getAndReset() {
        // The old map is returned as is and a new one is installed, so later process calls do not
        // write into the returned map.
        Map<String, SummaryStats> _summaryStats = summaryStatsMap;
        summaryStatsMap = new HashMap<String, SummaryStats>();
        return _summaryStats;
    }
  
}
