/*
 * Callback for a rule's application, given class name, method info and invocation id.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;

public interface ITransformationRuleListener {
	void onRuleApplied(AClassTransformationRule rule,String className,MethodInfo mi, int invocationId);
}
