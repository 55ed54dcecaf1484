package com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleHelper;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.BCIMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.POJOMatchTypeBoot;

/**
 * Provides basic registration of {@link TransformationRule}s with the BCI Engine and takes 
 * care of construction of the ClassMethodFilters necessary.
 *
 */
public class BCIRuleApplier extends ABCIRuleApplier
{
	/**
	 * Null unless passed in a constructor. It is handed on as-is when building filters.
	 */
	private IJava9Util java9Util;
	
	public BCIRuleApplier(IADLogger logger,
			IBCIEngineService bciEngine) {
		super(logger, bciEngine);
	}

	public BCIRuleApplier(IADLogger logger,
			IBCIEngineService bciEngine,
			IJava9Util java9Util) {
		this(logger, bciEngine, false, java9Util);
	}
	
	public BCIRuleApplier(IADLogger logger,
			IBCIEngineService bciEngine, boolean needsRetransformInPreMain) {
		this(logger, bciEngine, needsRetransformInPreMain,null);
	}
	
	public BCIRuleApplier(IADLogger logger,
			IBCIEngineService bciEngine, boolean needsRetransformInPreMain, IJava9Util java9Util) {
		super(logger, bciEngine, needsRetransformInPreMain);
		this.java9Util = java9Util;
	}
	/**
	 * Applies the interceptor defined by the match rule.
	 * @param matchRule
	 */
	public void applyInterceptor(BCIMatchRule matchRule)
	{
		AClassTransformationRule rule = getTransformationRuleForBCIMatchRule(matchRule);
		
		if(rule != null)
			applyInterceptor(rule);
	}
	
	/**
	 * Create a TransformationRule for the BCIMatchRule.
	 * 
	 * @param matchRule
	 * @return the rule, or null if no interceptor class could be found
	 */
	public AClassTransformationRule getTransformationRuleForBCIMatchRule(BCIMatchRule matchRule)
	{
		POJOMatchTypeBoot matchType = matchRule.getMatchClassType();
		if (logger.isDebugEnabled()) {
			logger.debug("applying interceptor for match type [" + matchType + "]");
		}
		
		ClassMethodFilter classMethodFilter = TransformationRuleHelper.createClassMethodFilter(matchRule.getMatchClassType(),
																											matchRule.getClassName(),
																											matchRule.getMethodName(),
																											matchRule.getMethodParams(),
																											matchRule.isMatchNoArgsOnly(),
																											matchRule.getReturnType(),
																											matchRule.getModuleName(),
																											logger,
																											java9Util);

		
		return getTransformationRuleForBCIMatchRule(matchRule, classMethodFilter);
	}
	
	private AClassTransformationRule getTransformationRuleForBCIMatchRule(BCIMatchRule matchRule, ClassMethodFilter classMethodFilter)
	{
		// A class given directly takes precedence over looking one up by name.
		Class interceptorClass = matchRule.getInterceptorClass();
		
		if(interceptorClass == null)
		{
			String interceptorClassName = matchRule.getInterceptorClassName();
			if(interceptorClassName == null)
			{
				logger.warn("interceptor class name is null for rule [" + matchRule + "]");
				return null;
			}
			
			interceptorClass = TransformationRuleHelper.lookupInterceptorClass(interceptorClassName);

			if(interceptorClass == null)
			{
				logger.warn("Interceptor [" + interceptorClassName + "] not registered");
				return null;
			}
			
		}
		
		TransformationRule rule = new TransformationRule(classMethodFilter, interceptorClass);
		
		
		// A context is set only when the match rule carries one.
		if(matchRule.getRuleContext() != null)
			rule.setTransformationRuleContext(matchRule.getRuleContext());
		
		return rule;

	}
	
	/**
	 * Applies the interceptor based on the transformation rule.
	 * In premain without retransform support the rule is registered with the BCI engine directly;
	 * in every case it is added to the current rule set.
	 * @param rule
	 */
	public void applyInterceptor(AClassTransformationRule rule)
	{
		// In premain without retransform, finishApplyingNewSet does nothing, so the rule is
		// registered here at once. It is still added to the current set so a later diff knows
		// about it.
		if(isInPreMain() && !needsRetransformInPreMain)
			bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);
		
		addTransformationRule(rule);
	}
	
	/**
	 * Applies the interceptors based on the provided rules.
	 * @param rules
	 */
	public void applyInterceptors(AClassTransformationRule[] rules)
	{
		// A null array throws a NullPointerException. Each rule goes through the same premain
		// check.
		for(AClassTransformationRule rule:rules)
			applyInterceptor(rule);
	}
}
