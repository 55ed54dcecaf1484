/*
 * Counters and a detail-mode switch that transaction code updates; TransactionMonitorInfoProvider
 * implements them and publishes them for reading.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Helper for TransactionMonitor
 */
public interface ITransactionMonitorInfoProvider
{

	void incrementNumberOfStartedTransactions(int incr);
	
	void incrementNumberOfContinuingTransactions(int incr);

	void setDetailMode(boolean detail);

	boolean isDetailMode();

	void incrementTranCount(String tranName);
}
