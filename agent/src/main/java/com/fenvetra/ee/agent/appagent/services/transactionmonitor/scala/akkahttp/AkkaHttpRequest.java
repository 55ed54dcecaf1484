/*
 * Wraps Akka HTTP requests as a ServletRequest by handing the shared reflector instance and the
 * service's transaction monitor to the superclass constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;

public class AkkaHttpRequest extends ServletRequest {

	public AkkaHttpRequest() {
		super(AkkaHttpRequestReflector.getInstance(),
				TransactionMonitoringService.getTransactionMonitor());
	}
}
