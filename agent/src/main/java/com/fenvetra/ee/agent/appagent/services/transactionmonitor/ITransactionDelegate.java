package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ITransactionIdManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import java.util.Map;

/**
 * A demarcator that also hears hot enable and disable events, so each implementation must supply
 * both lifecycle callbacks.
 */
public interface ITransactionDelegate extends ITransactionDemarcator, IBTDataLifecycleListener {

	/**
	 * Returns the transaction id manager
	 * @return ITransactionIdManager transaction id generator
	 */
	ITransactionIdManager getTransactionIdManager();

	/**
	 * Called by the transaction monitoring service to alert the delegate to config changes. This is for use by
	 * transaction demarcation delegates that have config options that are specific to their implementations.
	 * @param serviceConfig The current service configuration
	 */
	void serviceConfigChanged(IServiceConfigData serviceConfig);

	/**
	 * Start the business transaction manager
	 * @param ibciService Inst engine service for use by the delegate
	 */
	void start(IBCIEngineService ibciService);

	/**
	 * Disposes current transaction ongoing in the calling thread
	 */
	void disposeTransaction();

	/**
	 * Returns the API transaction timeout for an API started transaction
	 */
	int getApiTransactionTimeout();

	/**
	 * Returns the thread activity timeout for an API started transaction
	 */
	int getThreadActivityTimeout();

	/**
	 * track the jobs associated with the context
	 */
	TransactionIdentificationContext trackJob(Object trackJobRef, TransactionIdentificationContext txContext);

	/**
	 * track the jobs associated with the context, if the job is not tracked yet
	 */
	TransactionIdentificationContext trackJobIfAbsent(Object trackJobRef, TransactionIdentificationContext txContext);

	/**
	 * check to see if job is already tracked
	 */
	boolean containsJob(Object trackJobRef);
	/**
	 * remove the currently tracked job
	 */
	TransactionIdentificationContext removeAndGetTrackedJob(Object trackJobRef);

	/**
	 * track the job of a forked thread
	 */
	void trackForkedJobInstance(Object trackedJobNameOfForkedThread, String trackedJobIdInForkedThread);

	/**
	 * Begins a continuing transaction on the current thread for the given transaction context.
	 * @param txContext transaction context to be started for continuation of the snapshot
	 */
	public TransactionIdentificationContext beginContinuingTransactionAndAddCurrentThread(TransactionIdentificationContext txContext);

	/**
	 * Add the current thread to transaction.
	 * @return boolean to indicate failure or success in adding current thread to transaction
	 */
	boolean addCurrentThreadToTransaction(TransactionIdentificationContext txContext, String threadName, Map<String, String> namedProperties);


	/**
	 * Counterpart of ITransactionIdManager. Should be called just before a transaction ID is re-set.
	 */
	void onResetTransactionId(String oldId, String newId);


	/**
	 * Removes a thread from the transaction watch list, if it is registered.
	 */
	void removeFromTransactionWatchList(ICurrentTransactionContext txContext);
}
