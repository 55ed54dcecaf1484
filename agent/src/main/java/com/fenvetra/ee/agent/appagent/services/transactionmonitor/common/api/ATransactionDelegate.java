/*
 * Reports the agent as not initialized for API delegate subclasses whenever the transaction
 * monitor's config channel lacks active controller communication.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

public abstract class ATransactionDelegate {
	
	protected boolean isNotInitialized() {
		return !TransactionMonitoringService.getTransactionMonitor().getConfigChannel().isControllerCommunicationActive();
	}
	
	
}
