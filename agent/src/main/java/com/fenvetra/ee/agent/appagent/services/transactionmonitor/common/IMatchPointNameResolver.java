package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;

/**
 * Resolves a name for a payload that is checked against a rule.
 */
public interface IMatchPointNameResolver {

	/**
	 * Try to get the if a match payload matches the specified rule.
	 * @param payload
	 * @param rule
	 * @param fieldName
	 * @param matchResult
	 * @return
	 */
	public String getNameForMatchingPayload(IMatchPointPayload payload, IMatchPointRule rule, String fieldName, ADBoolean matchResult);

}
