/*
 * Accepts every backend call: allow ignores all its arguments and returns true.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk;

public class TopBackendProcessingFilter implements ITopBackendFilter {

    @Override
    public boolean allow(String backendName, String transactionGuid, long elapsedMillis, String corr, String originId, String agentId, int numberOfCalls) {
        // No argument is read, so null names or ids still yield true.
        return true;
    }
}
