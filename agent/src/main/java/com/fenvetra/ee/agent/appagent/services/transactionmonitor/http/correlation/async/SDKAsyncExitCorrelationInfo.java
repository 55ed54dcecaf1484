/*
 * Async exit correlation info that keeps a strong reference to the transaction context the exit
 * started from, and passes that context's hash code to the parent constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

public class SDKAsyncExitCorrelationInfo extends AsyncExitCorrelationInfo
{
	//Strong reference to the originating transaction context
	private ICurrentTransactionContext originCTC;

	public SDKAsyncExitCorrelationInfo(long startTimeInMS, long startTimeInNS, ICurrentTransactionContext ctc)
	{
		// ctc must not be null here, because hashCode is called on it.
		super(startTimeInMS, startTimeInNS, ctc.hashCode());
		originCTC = ctc;
	}

	public ICurrentTransactionContext getCurrentTransactionContext()
	{
		return originCTC;
	}

	public void setCurrentTransactionContext(ICurrentTransactionContext ctc)
    {
	    originCTC = ctc;
    }
}
