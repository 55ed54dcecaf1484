/*
 * Declares a single check, allow, that decides from a backend call's name, transaction, elapsed
 * time, snapshot guid, origin, agent and call count whether to accept it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk;

public interface ITopBackendFilter {

    /**
     * Here originId and agentId arrive as strings, unlike the int parameters of
     * ITopKAlgorithm.process.
     */
    public boolean allow(String backendName,
                         String transactionGuid,
                         long elapsedMillis,
                         String cor /* correlation id aka snapshot guid */,
                         String originId,
                         String agentId,
                         int numberOfCalls);
}
