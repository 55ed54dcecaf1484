/*
 * Fetches the operation name from a CallObjectReflector on first request and caches it for later
 * calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.request;

public class CallObject {

    private CallObjectReflector reflector;
    private String operationName;
    
    public CallObject(CallObjectReflector callObjectReflector) {
        this.reflector = callObjectReflector;
    }

    public String getOperationName() {
        // Caches only non-null results. The reflector shown never returns null, so the first
        // answer is kept, even an empty one.
        if (this.operationName == null) {
            this.operationName = this.reflector.getOperationName();
        }
        return this.operationName;
    }

}
