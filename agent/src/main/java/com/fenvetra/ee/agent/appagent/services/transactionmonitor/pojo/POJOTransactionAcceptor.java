/*
 * Accepts POJO business transactions by giving the shared acceptor logic the POJO transaction
 * type, the "POJO" entry point type string and a POJO runtime matcher.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.POJORuntimeMatcher;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

public class POJOTransactionAcceptor extends ATransactionAcceptor
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.POJOTransactionAcceptor");
	/**
	 * One matcher is made per acceptor and returned on every call, so any state it keeps is shared
	 * across matches.
	 */
	private IMatchPointRuleMatcher runtimeMatcher = new POJORuntimeMatcher();
	
	public POJOTransactionAcceptor(ITransactionMonitor txMonitor) {
		super(txMonitor);
	}

	@Override
	protected BusinessTransactionType getBusinessTransactionType() {
		return BusinessTransactionType.POJO;
	}

	@Override
	protected String getTransactionEntryPointType() {
		// Entry point type string that goes with BusinessTransactionType.POJO above.
		return "POJO";
	}

	@Override
	protected IMatchPointRuleMatcher getEntryPointRuleMatcher() {
		return runtimeMatcher;
	}
}
