/*
 * Adapts the current transaction context to IEUMTransactionContext by forwarding each call to the
 * wrapped ICurrentTransactionContext. It keeps no state of its own beyond that reference, so its
 * answers follow whatever the wrapped context currently holds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

class EUMTransactionContext implements IEUMTransactionContext {

	private final ICurrentTransactionContext realCTC;

	public EUMTransactionContext(ICurrentTransactionContext realCTC) {
		this.realCTC = realCTC;
	}

	public boolean isContinuingTransaction() {
		return this.realCTC.isContinuingTransaction();
	}

	public long getTransactionId() {
		return this.realCTC.getTransaction().getId();
	}

	public void setEUMContext(EUMContext eumContext) {
		this.realCTC.setEUMContext(eumContext);
	}

	/**
	 * The wrapped context's data handler computes the total, and the wrapped context itself is
	 * passed back to it as the argument.
	 */
	public long computeTotalTime() {
		return this.realCTC.getDataHandler().computeTotalTime(this.realCTC);
	}
	
	/**
	 * Reads the transaction's performance holder on each call; when there were calls, the average
	 * is cast to long before it is boxed.
	 */
	@Override
	public Long getAverageResponseTimeForLastMinute() {
		BTPerformanceDataHolder dataHolder = realCTC.getTransaction().getPerformanceDataHolder();
		// no calls in the last minute means there is no average to report
		if( dataHolder.getTotalCallsForLastMinute() <= 0) return null;
		return (long) dataHolder.getAverageResponseTimeForLastMinute();
	}

}
