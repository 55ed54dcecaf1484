/*
 * Adapts a Spray HTTP request to the servlet-style request model by pairing the shared Spray
 * reflector with the transaction monitor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;

public class SprayRequest extends ServletRequest {

    public SprayRequest() {
        super(SprayHttpRequestReflector.getInstance(), TransactionMonitoringService.getTransactionMonitor());
    }

    /**
     * Keeps only the request and environment class name; invokedObject is ignored. Returns this so
     * calls can be chained.
     */
    public ServletRequest init(Object httpRequest, Object invokedObject, String envClassName) {
        this.requestObject = httpRequest;
        this.envClassName = envClassName;

        return this;
    }

}
