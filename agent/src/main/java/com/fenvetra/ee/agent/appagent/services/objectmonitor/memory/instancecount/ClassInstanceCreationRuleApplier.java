/*
 * Adds and removes constructor instrumentation for a set of class names through the BCI engine.
 * For each class it builds, once, a transformation rule that matches that class's <init> methods
 * and routes them to ClassInstanceCreationInterceptor, plus a system-exclude override naming the
 * class, and caches the pair by class name. Applying registers the overrides, then the rules, then
 * retransforms the classes. Removing unregisters the rules and retransforms. Failures in either
 * path are logged as warnings and not rethrown.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.InterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MemoryConfigCache;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.InstanceCreationRuleContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Constructor transformation rule registration logic. For each class to be monitored, a transformation rule
 * on its constructors is registered.
 * 
 */
public class ClassInstanceCreationRuleApplier
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ClassInstanceCreationRuleApplier");

	private final IBCIEngineService bciEngine;
	/**
	 * Keyed by class name. Entries are added by getRulesHolder and never removed here, so a class
	 * that is applied again reuses the same rule and override objects.
	 */
	private ConcurrentMap<String, RulesHolder> classNameToRuleCache = new ConcurrentHashMap<String, RulesHolder>();

	public ClassInstanceCreationRuleApplier(IBCIEngineService bciEngine)
	{
		this.bciEngine = bciEngine;
		// When the injector exists, the interceptor instance it provides is bound under the
		// interceptor's class name; when it is null, no binding is made here.
		ServiceComponent serviceComponent = LifeCycleManager.getInjector();
        // The injector may not be available yet
        if ( serviceComponent != null) {
            InterceptorClassRegistry.bindStaticInterceptorObject(ClassInstanceCreationInterceptor.class.getName(), serviceComponent.classInstanceCreationInterceptor());
        }
	}

	private RulesHolder getRulesHolder(String classNameToInstrument)
	{
		RulesHolder rulesHolder = classNameToRuleCache.get(classNameToInstrument);
		if (null == rulesHolder)
		{
			MatchClassNameFilter filter = new MatchClassNameFilter(classNameToInstrument, new StringMatchBoot(StringMatchBootType.EQUALS, "<init>"));
			SystemExcludeOverride overrideRule = new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, classNameToInstrument));
			TransformationRule rule = new TransformationRule(filter, ClassInstanceCreationInterceptor.class);
			// The config id is read only when the holder is first built and then stays in the
			// cached rule context for later applies.
			Long configId = MemoryConfigCache.getConfigIdForClassName(classNameToInstrument);
			InstanceCreationRuleContext instanceCreationRuleContext = new InstanceCreationRuleContext(configId);
			rule.setTransformationRuleContext(instanceCreationRuleContext);
			rulesHolder = new RulesHolder(overrideRule, rule);
			classNameToRuleCache.put(classNameToInstrument, rulesHolder);
		}

		return rulesHolder;
	}

	public void applyClassInstanceCreationInstrumentation(final Set<String> classNamesToInstrument)
	{
		int size = classNamesToInstrument.size();
		// Both sets are presized to the input size; an empty input leaves them empty, and the
		// engine calls below still run with an empty array.
		final Set<TransformationRule> rules = new HashSet<TransformationRule>(size);
		final Set<SystemExcludeOverride> overrides = new HashSet<SystemExcludeOverride>(size);

		for (String classNameToInstrument : classNamesToInstrument)
		{
			RulesHolder rulesHolder = getRulesHolder(classNameToInstrument);
			rules.add(rulesHolder.getRule());
			overrides.add(rulesHolder.getOverrideRule());
		}

		try {
			// Overrides are registered before the rules, and both before retransforming, so the
			// classes are rewritten with the rules already in place.
			bciEngine.geTransformationRuleEngine().overrideSystemExcludes(overrides);
			bciEngine.geTransformationRuleEngine().registerTransformationRulesIfAbsent(rules);
			bciEngine.retransformClassNames(classNamesToInstrument.toArray(new String[classNamesToInstrument.size()]));
			logger.info("Applying constructor instrumentation");
			logger.info("Retransforming classes[" + classNamesToInstrument + "]");
		} catch (Exception e){
			logger.warn("Error finding classes ["+classNamesToInstrument+"]", e);
		}
	}

	public void removeClassInstanceCreationInstrumentation(final Set<String> classNamesToInstrument)
	{
		// New rules are built with the same filter and interceptor class as in getRulesHolder
		// rather than taken from the cache; the cached holders and overrides stay in place.
		final Set<TransformationRule> rules = new HashSet<TransformationRule>(classNamesToInstrument.size());
		for (String classNameToInstrument : classNamesToInstrument)
		{
			MatchClassNameFilter mapFilter = new MatchClassNameFilter(classNameToInstrument, new StringMatchBoot(StringMatchBootType.EQUALS, "<init>"));
			TransformationRule rule = new TransformationRule(mapFilter, ClassInstanceCreationInterceptor.class);
			rules.add(rule);
		}
		
		try {
			bciEngine.geTransformationRuleEngine().unregisterTransformationRulesIfPresent(rules);
			// Retransforming after unregistering lets the classes be rewritten without the
			// constructor rule.
			bciEngine.retransformClassNames(classNamesToInstrument.toArray(new String[classNamesToInstrument.size()]));
			logger.info("Removing constructor instrumentation");
			logger.info("Retransforming classes[" + classNamesToInstrument + "]");
		} catch (Exception e){
			logger.warn("Error finding classes ["+classNamesToInstrument+"]", e);
		}
	}

	private class RulesHolder {
		private final SystemExcludeOverride overrideRule;
		private final TransformationRule rule;

		private RulesHolder(SystemExcludeOverride overrideRule, TransformationRule rule) {
			this.overrideRule = overrideRule;
			this.rule = rule;
		}

		public SystemExcludeOverride getOverrideRule() {
			return overrideRule;
		}

		public TransformationRule getRule() {
			return rule;
		}
	}
}
