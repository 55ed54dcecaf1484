/*
 * Reads the JRuby and ColdFusion flags from a servlet request payload. Any other payload,
 * including null, fails the instanceof test and yields false.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;

/**
 * Helper for CallGraphGenerator.
 */
public class CallGraphGeneratorHelper {

    public static boolean checkIfJRubyRequest(IMatchPointPayload payload) {
        boolean isJRubyRequest = false;
        if (payload instanceof ServletRequest) {
            isJRubyRequest = ((ServletRequest) payload).isjRubyRequest();
        }
        return isJRubyRequest;
    }

    public static boolean checkIfColdFusionRequest(IMatchPointPayload payload) {
        boolean isColdFusionRequest = false;
        if (payload instanceof ServletRequest) {
             isColdFusionRequest = ((ServletRequest) payload).isColdFusionRequest();
        }
        return isColdFusionRequest;
    }

}
