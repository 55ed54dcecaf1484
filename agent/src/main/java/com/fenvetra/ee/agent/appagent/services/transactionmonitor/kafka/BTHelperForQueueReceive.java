/*
 * Starts and ends a business transaction on the current thread through the agent's
 * ITransactionDemarcator. Each started transaction is tagged in its request data store with
 * AsyncExitRequestMetadata under mdType. closeCurrentBT ends only a transaction carrying that tag
 * and leaves any other running transaction open. When the delegate is missing, both public methods
 * return without doing anything.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadata;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitRequestMetadata;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class BTHelperForQueueReceive {
	private IADLogger logger = ADLoggerFactory.getLogger(BTHelperForQueueReceive.class);
	protected final TransactionMonitoringService txMonitoringService;
	/**
	 * Fetched once in the constructor and used for every later lookup of the thread's current
	 * transaction.
	 */
	private TransactionMonitor txMonitor;
	private final RequestDataStoreMetadataType mdType;

	public BTHelperForQueueReceive(
			TransactionMonitoringService txMonitoringService, RequestDataStoreMetadataType mdType) {
		this.txMonitoringService = txMonitoringService;
		this.txMonitor = txMonitoringService.getTransactionMonitorInstance();
		this.mdType = mdType;
	}

	private ITransactionDemarcator getAgentDelegate() {
		ITransactionDemarcator delegate = txMonitoringService.getTransactionDelegateInstance();
		if (delegate == null) {
			// The null is still returned; both callers check it and return without action.
			logger.debug("Delegate is null! Is the Agent initialized?");
		}
		return delegate;
	}

	public void startBTWithTransactionName(String txnName, String txHeader) {
		ITransactionDemarcator delegate = getAgentDelegate();
		if (delegate == null) {
			return;
		}
		ICurrentTransactionContext ctc = txMonitor.getBTContext().getCurrentTransaction();

		// No nesting: a thread that already has a transaction gets no new one and no tag.
		if (ctc != null) {
			logger.debug("previous transaction not closed, cannot start a new transaction");
			return;
		}
		// Stored in the tag; a true value later makes sendExitMetrics skip exit call metrics.
		Boolean isHeaderPresent = false;
		if(txHeader != null){
			// With a header the transaction is begun or continued from it under the "POJO" entry
			// type; without one a new originating transaction starts.
			delegate.beginOrContinueTransactionAndAddCurrentThread(txnName, null, txHeader, "POJO");
			isHeaderPresent = true;
		}else{
			delegate.beginOriginatingTransactionAndAddCurrentThread(txnName, null);
		}
		// Read again because the demarcator call is what binds the new transaction to this thread;
		// null here means the start failed and no tag is set.
		ctc = txMonitor.getBTContext().getCurrentTransaction();
		if (ctc == null) {
			logger.debug("some problem occurred while starting a transaction, is agent initialized?");
			return;
		}
		RequestDataStoreMetadata requestDatastoreMarkerObject = new AsyncExitRequestMetadata(isHeaderPresent);
		ctc.getRequestDataStore().setRequestDataStoreMetadata(mdType, requestDatastoreMarkerObject );
	}


	public void closeCurrentBT() {
		ITransactionDemarcator delegate = getAgentDelegate();
		if (delegate == null) {
			return;
		}
		ICurrentTransactionContext ctc = txMonitor.getBTContext().getCurrentTransaction();

		if (ctc != null) {
			RequestDataStoreMetadata md = ctc.getRequestDataStore().getRequestDataStoreMetadata(mdType);

			// A missing tag means this helper did not start the transaction, so it is left
			// running.
			if (md == null) {
				logger.debug("found a different transaction in progress, not doing anything");
				return;
			}
			// The tag is removed before the end call, so a second close on the same transaction
			// finds no tag and does nothing.
			ctc.getRequestDataStore().removeRequestDataStoreMetadataKey(mdType);
			// The end call must match how the transaction began: continuing transactions end one
			// way, originating ones another.
			if(txMonitor.getBTContext().getCurrentTransaction().isContinuingTransaction()){
				delegate.endContinuingTransactionAndRemoveCurrentThread();
			}else{
				delegate.endOriginatingTransactionAndRemoveCurrentThread();
			}

		}
	}
}
