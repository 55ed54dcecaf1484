package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures.SummaryStats;

import java.util.Map;

/**
 * Ranks entities by elapsed time and hands back the top K for each reporting interval. process
 * feeds one call in, and getAndReset returns the current K, then clears it so the next interval
 * starts empty.
 */
public interface ITopKAlgorithm {

    /**
     * This is the only external visible operation of the top K algorithm
     * The algorithm is to process the elapsedTime to see if the object
     * should be counted in the top k or not.  It is up to the Algorithm
     * to call whats need to add summary stats to the Algorithm.
     */
    public void process(String entity,
                        String transactionGuid,
                        String snapshotGuid,
                        int elapsedTimeInMilliSec,
                        int originId,
                        int agentId,
                        int numberOfCalls,
                        String correlationId);

    /**
     *  Get the result of the algorithm called every x number of minutes and
     *  reset the algorithm to create the next K
     *
     * @return - k
     */
    public Map<String, SummaryStats> getAndReset(); 

}
