/*
 * Attaches a CustomCorrelationConfig to a transformation rule so interceptors can get it back by
 * transformation id at run time. CustomCorrelationRuleApplier creates one per correlation rule.
 * getPayloadExtractConfig asks CustomActivityUtil for this rule-context type under the given id in
 * the transaction monitor. It returns the context's config, or null when no such context is found.
 * Hash and equality delegate to the config.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.customcorrelation;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.util.collections.EqualsUtil;

public class CustomCorrelationTransformationContext extends ATransformationRuleContext {

	private CustomCorrelationConfig customCorrelationConfig;


	public CustomCorrelationTransformationContext(CustomCorrelationConfig customCorrelationConfig) {
		super();
		this.customCorrelationConfig = customCorrelationConfig;
	}

	@Override
	protected int _hashCode() {
		// A null config hashes to the constant 57, and the null-safe comparison makes two contexts
		// with null configs equal.
		return (customCorrelationConfig == null ? 57 : customCorrelationConfig.hashCode());
	}

	@Override
	protected boolean _equals(ATransformationRuleContext other) {
		return EqualsUtil.safeCompareObjects(customCorrelationConfig, ((CustomCorrelationTransformationContext) other).customCorrelationConfig);
	}

	public CustomCorrelationConfig getCustomCorrelationConfig() {
		return this.customCorrelationConfig;
	}

	/**
	 * Returns the whole config, not just the pointer. The outgoing interceptor reads the payload
	 * pointer and operation config from it.
	 */
	public static CustomCorrelationConfig getPayloadExtractConfig(int transformationID) {
		CustomCorrelationTransformationContext customCorrelationContext = CustomActivityUtil.getRuleContext(TransactionMonitoringService.getTransactionMonitor(), transformationID, CustomCorrelationTransformationContext.class);
		if (customCorrelationContext != null) {
			return customCorrelationContext.getCustomCorrelationConfig();
		}
		return null;
	}
}
