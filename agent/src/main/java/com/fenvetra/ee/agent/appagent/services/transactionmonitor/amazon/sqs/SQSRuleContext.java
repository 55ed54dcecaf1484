/*
 * Rule context that carries a MethodInvocationDataGathererConfig. Its equality and hash code
 * depend only on that config, which it supplies through the ATransformationRuleContext hooks.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.collections.EqualsUtil;

public class SQSRuleContext extends ATransformationRuleContext
{
	private final MethodInvocationDataGathererConfig dataGathererConfig;

	public SQSRuleContext(MethodInvocationDataGathererConfig dataGathererConfig)
	{
		this.dataGathererConfig = dataGathererConfig;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext#_hashCode()
	 */
	@Override
	protected int _hashCode()
	{
		// 19 is the fixed hash for a context with no config, so every config-less context hashes
		// to the same value.
		return dataGathererConfig == null ? 19 : dataGathererConfig.hashCode();
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext#_equals(com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext)
	 */
	@Override
	protected boolean _equals(ATransformationRuleContext other)
	{
	    // The cast has no type check, so callers must pass only SQSRuleContext instances; the
	    // comparison itself is delegated to EqualsUtil.safeCompareObjects.
	    return EqualsUtil.safeCompareObjects(dataGathererConfig, ((SQSRuleContext) other).dataGathererConfig);
	}

	/**
	 * @return the dataGathererConfig
	 */
	public MethodInvocationDataGathererConfig getDataGathererConfig()
	{
		return dataGathererConfig;
	}

}
