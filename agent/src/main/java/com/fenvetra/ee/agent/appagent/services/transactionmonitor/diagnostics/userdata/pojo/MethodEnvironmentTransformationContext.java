/*
 * Wraps one POJO data gatherer configuration as a rule context for an instrumentation match rule.
 * At construction it copies the method definition, the per-invocation gatherer configs, the id,
 * and the analytics and APM flags. Equality compares all five copied values, while the hash uses
 * only the id, which keeps hashing consistent with equality.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.pojo;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.collections.EqualsUtil;

public class MethodEnvironmentTransformationContext extends
		ATransformationRuleContext {

	private final POJOMethodDefinition methodDefinition;
	private final MethodInvocationDataGathererConfig[] invocationDataGathererConfigs;
	private final Long id;
	private final boolean enabledForAnalytics;
	private final boolean enabledForApm;

	public MethodEnvironmentTransformationContext(POJODataGathererConfig gathererConfig) {
		this.methodDefinition = gathererConfig.getDefinition();
		this.invocationDataGathererConfigs = gathererConfig.getMethodDataGathererConfigs();
		this.id = gathererConfig.getId();
		this.enabledForAnalytics = gathererConfig.isEnabledForAnalytics();
		this.enabledForApm = gathererConfig.isEnabledForApm();
	}

	
	@Override
	protected int _hashCode() {
		// Requires a non-null id; a config without one makes hashing throw NullPointerException.
		return id.hashCode();
	}

	@Override
	protected boolean _equals(ATransformationRuleContext o) {
		// The cast throws ClassCastException for any other rule context type, so callers must pass
		// a context of this same class.
		MethodEnvironmentTransformationContext other = (MethodEnvironmentTransformationContext) o;
		return EqualsUtil.safeCompareObjects(this.id, other.id) &&
			EqualsUtil.safeCompareObjects(this.invocationDataGathererConfigs, other.invocationDataGathererConfigs) &&
			EqualsUtil.safeCompareObjects(this.methodDefinition, other.methodDefinition) &&
 			this.enabledForAnalytics == other.enabledForAnalytics &&
 	 		this.enabledForApm == other.enabledForApm;

	}


	public Long getId() {
		return this.id;
	}

	/**
	 * Returns the array itself, not a copy, so callers share it with this context.
	 */
	public MethodInvocationDataGathererConfig[] getTransformationConfig() {
		return invocationDataGathererConfigs;
	}


	public POJOMethodDefinition getMethodDefinition() {
		return methodDefinition;
	}


	public boolean isEnabledForAnalytics() {
		return enabledForAnalytics;
	}


	public boolean isEnabledForApm() {
		return enabledForApm;
	}

	
	
}
