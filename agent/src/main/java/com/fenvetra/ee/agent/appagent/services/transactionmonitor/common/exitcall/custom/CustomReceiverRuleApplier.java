/*
 * Registers bytecode transformation rules so that the methods named by the receiver markers are
 * instrumented with CustomReceiverInterceptor. The constructor first binds the interceptor class
 * by name in InterceptorClassRegistryBoot. applyRules then turns each marker into a class-method
 * filter chosen by its match type, with the method name matched by EQUALS. It wraps that filter in
 * a TransformationRule pointing at the interceptor class and registers the rule with the engine's
 * rule engine. The correlation index is not used here; the interceptor reads it when the method
 * runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassAnnotationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.List;

public class CustomReceiverRuleApplier {
	
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CustomReceiverRuleApplier");
	
	/**
	 * Set once by the constructor and used only to reach the rule engine in addRule.
	 */
	private IBCIEngineService bciEngine;

	public CustomReceiverRuleApplier(IBCIEngineService bciEngine) {
		this.bciEngine = bciEngine;
		// Binding happens in the constructor, so the interceptor class is registered before
		// applyRules creates any rule that names it.
		InterceptorClassRegistryBoot.bindClass(CustomReceiverInterceptor.class.getName(), CustomReceiverInterceptor.class);
	}
	
	public void applyRules(List<CustomReceiverMarkerData> customReceivers) {
		// An empty list registers nothing. Each marker is handled on its own, and a failed
		// registration is logged in addRule without stopping the loop.
		for (CustomReceiverMarkerData customReceiver : customReceivers) {
			applyInterceptor(customReceiver);
		}
	}

	private void applyInterceptor(CustomReceiverMarkerData matchRule) {
		
		
		POJOMatchType matchType = matchRule.getMatchType();
		
		String className = matchRule.getClassName();
		
		String methodName = matchRule.getMethodName();
		
		if (logger.isDebugEnabled()) {
			logger.debug("applying interceptor for match type [" + matchType + "]");
		}
		
		switch (matchType) {
				
			case MATCHES_CLASS:
				// Uses the same exact class-name test as the MATCHES_CLASS case of
				// CustomReceiverMatcher.matchesClass, which repeats the check when the call runs.
				MatchClassNameFilter matchClassNameFilter = new MatchClassNameFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
				// Writes to the agent console, and only for this match type.
				Console.out().println("Class Name Rule for -"+className+"-method name"+methodName);
				addRule(matchClassNameFilter);				
			break;
			case IMPLEMENTS_INTERFACE:
				MatchInterfaceFilter matchIntfFilter = new MatchInterfaceFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
				addRule(matchIntfFilter);				
			break;
			case INHERITS_FROM_CLASS:
				MatchSuperClassNameFilter matchSuperClassNameFilter = new MatchSuperClassNameFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
				addRule(matchSuperClassNameFilter);				
			break;
			case HAS_CLASS_ANNOTATION:
				MatchClassAnnotationFilter matchClassAnnotationFilter = new MatchClassAnnotationFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
				addRule(matchClassAnnotationFilter);
			break;
			// Marker types outside these four cases get no rule.
			default:
				break;
			
		}
		
    }
	
	 private void addRule(ClassMethodFilter classMethodFilter) {
			
	    // The rule pairs the filter with the interceptor class that the constructor bound.
	    TransformationRule rule = new TransformationRule(classMethodFilter, CustomReceiverInterceptor.class);
		        
	    try {
	   	   bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);
		} catch (Throwable e) {
			logger.warn("Error adding async Custom Call", e);
		}
		        
	 }	

}
