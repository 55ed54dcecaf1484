package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

/**
 * Matches a payload against a rule, taking the class name and whether an outgoing call exists as
 * extra inputs.
 */
public interface IMatchPointRuleMatcher {

	/**
	 * Determine if the match payload matches the rule and return the match type.
	 * @param payload
	 * @param rule
	 * @return
	 */
	public TransactionMatchType matchPayLoad(IMatchPointPayload payload, IMatchPointRule rule, String className, boolean hasOutgoingCall);

}
