/*
 * Builds the bytecode transformation rules for Jetty v8 client exit calls. There are three groups:
 * activity producer and consumer rules that link HttpClient.send(HttpExchange) with
 * HttpExchange.onResponseComplete, the exit and start interceptors on send, and the end
 * interceptor on onResponseComplete. The end interceptor covers both HttpExchange and classes
 * inheriting from it. Helper methods turn a class name, a method name, optional argument types and
 * a match type into a ClassMethodFilter, then wrap that filter in a TransformationRule. Only the
 * producer and consumer rules also receive a custom activity context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

/**
 * This class contains rules/configurations for tracking exit call using Jetty v8 lib
 *
 */
public class JettyV8AsyncHttpRules implements IRules {

	/**
	 * Name passed to the RuleSet as its context label.
	 */
	public static final String V8_RULE_SET_CONTEXT = "Jetty v8";

	@Override
	public RuleSet getRuleSet()
	{
		// A new set of rules is built on every call, and no state is kept between calls.
		return new RuleSet(V8_RULE_SET_CONTEXT,createJettyV8Rules());
	}

	private Set<TransformationRule> createJettyV8Rules()
	{

		// A HashSet keeps no insertion order, so nothing should rely on the order in which rules
		// are added here.
		Set<TransformationRule> jettyV8Rules = new HashSet<TransformationRule>();

		// activity producer/consumer rules linking send and onResponseComplete
		TransformationRule producerRule = createProducerRuleforV8("org.eclipse.jetty.client.HttpClient", "send",	new String[] { "org.eclipse.jetty.client.HttpExchange"}, ActivityInProcessProducerInterceptor.class);
		jettyV8Rules.add(producerRule);
		// The consumer is registered twice on onResponseComplete: once matching HttpExchange by
		// exact name, and once for classes that inherit from it. Neither rule restricts the
		// argument types.
		TransformationRule consumerRule = createConsumerRuleforV8("org.eclipse.jetty.client.HttpExchange", "onResponseComplete", ActivityInProcessConsumerInterceptor.class,POJOMatchType.MATCHES_CLASS);
		jettyV8Rules.add(consumerRule);
		TransformationRule consumerRule2 = createConsumerRuleforV8("org.eclipse.jetty.client.HttpExchange", "onResponseComplete", ActivityInProcessConsumerInterceptor.class,POJOMatchType.INHERITS_FROM_CLASS);
		jettyV8Rules.add(consumerRule2);

		// This filter matches send by exact class name plus the single HttpExchange argument type.
		// The same filter object is shared by the exit interceptor rule and the start interceptor
		// rule, so both attach to the same method.
		MethodInfo methodInfo = new MethodInfo("send", new String[]{"org.eclipse.jetty.client.HttpExchange"});
		MatchClassNameFilter classMatchFilter = new MatchClassNameFilter(new StringMatchBoot(StringMatchBootType.EQUALS,
				"org.eclipse.jetty.client.HttpClient"),  methodInfo);
		TransformationRule jettyHttpExitInt = new TransformationRule(classMatchFilter, JettyV8HttpExitInterceptor.class);
		jettyV8Rules.add(jettyHttpExitInt);
		//Start interceptor - extracting payload
		TransformationRule jettyAsyncHttpExitStartInt = new TransformationRule(classMatchFilter, JettyV8AsyncHttpExitStartInterceptor.class);
		jettyV8Rules.add(jettyAsyncHttpExitStartInt);

		// end interceptor on HttpExchange itself
		ClassMethodFilter endInterceptorFilter = createClassMethodFilter(POJOMatchType.MATCHES_CLASS, "org.eclipse.jetty.client.HttpExchange", "onResponseComplete",null );
		// The argument list is null, so this filter matches onResponseComplete by class and method
		// name only, whatever its parameters.
		TransformationRule endTransformation = new TransformationRule(endInterceptorFilter, JettyV8AsyncHttpExitEndInterceptor.class);
		jettyV8Rules.add(endTransformation);

		// end interceptor on subclasses of HttpExchange
		ClassMethodFilter endInterceptorFilter2 = createClassMethodFilter(POJOMatchType.INHERITS_FROM_CLASS, "org.eclipse.jetty.client.HttpExchange", "onResponseComplete",null );
		// For INHERITS_FROM_CLASS, createClassMethodFilter ignores the argument list entirely.
		TransformationRule endTransformation2 = new TransformationRule(endInterceptorFilter2, JettyV8AsyncHttpExitEndInterceptor.class);
		jettyV8Rules.add(endTransformation2);

		return jettyV8Rules;
	}

	private TransformationRule createProducerRuleforV8(String className, String methodName, String[] argumentTypes, Class<? extends AMethodInterceptor> producerClass)
	{

		// The producer's gatherer is built from position 0 with the path "this", and the rule is
		// created with applyOnExit true. The consumer below instead uses the invoked-object
		// gatherer and passes applyOnExit false.
		MethodInvocationDataGathererConfig midcConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);

		return createRule(className, methodName, argumentTypes, POJOMatchType.MATCHES_CLASS, producerClass, midcConfig, true);
	}

	private TransformationRule createConsumerRuleforV8(String className, String methodName, Class<? extends AMethodInterceptor> consumerClass, POJOMatchType pojoMatchType)
	{
		MethodInvocationDataGathererConfig midcConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
		return createRule(className, methodName, null, pojoMatchType, consumerClass, midcConfig, false);
	}

	private TransformationRule createRule(String className, String methodName, String[] argumentTypes, POJOMatchType matchType, Class<? extends AMethodInterceptor> interceptor, MethodInvocationDataGathererConfig midcConfig, boolean applyOnExit )
	{
		ClassMethodFilter classMatchFilter = createClassMethodFilter(matchType, className, methodName, argumentTypes);
		// The gatherer config and applyOnExit flag go into the custom activity context. The result
		// is cast to ATransformationRuleContext so it can be handed to the TransformationRule
		// constructor.
		ATransformationRuleContext customContext = (ATransformationRuleContext) CustomActivityContextHelper.createCustomActivityContext(midcConfig, true, applyOnExit, null);
		TransformationRule rule = new TransformationRule(classMatchFilter, (Class) interceptor, customContext);

		return rule;
	}

	private ClassMethodFilter createClassMethodFilter(POJOMatchType matchType, String className, String methodName, String[] args)
	{
		ClassMethodFilter classMatchFilter = null;
		// Only MATCHES_CLASS and INHERITS_FROM_CLASS produce a filter, and any other match type
		// returns null. Switching on a null matchType throws a NullPointerException.
		switch (matchType)
		{
		case MATCHES_CLASS:
			classMatchFilter = createMatchClassNameFilter(className, methodName, args);
			break;
		case INHERITS_FROM_CLASS:
			classMatchFilter = createMatchSuperClassNameFilter(className, methodName);
			break;
		default:
			classMatchFilter = null;
			break;
		}

		return classMatchFilter;
	}

	private ClassMethodFilter createMatchSuperClassNameFilter(String superClassName, String methodName)
	{
		// The class name is passed as a plain string, and only the method name gets an EQUALS
		// match. No argument types are involved, so every overload with that name is matched.
		ClassMethodFilter classMatchFilter = new MatchSuperClassNameFilter(superClassName, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
		return classMatchFilter;
	}

	private ClassMethodFilter createMatchClassNameFilter(String className, String methodName, String[] args)
	{
		ClassMethodFilter classMatchFilter = null;
		// Example: ("org.eclipse.jetty.client.HttpExchange", "onResponseComplete", null) takes
		// this first branch, matching by name only. The send rule passes
		// {"org.eclipse.jetty.client.HttpExchange"} and so takes the second branch, which also
		// fixes the argument types.
		if (args == null)
		{
			// match with pojo class name and method name
			classMatchFilter = new MatchClassNameFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
		}
		else
		{
			// match with pojo class name, method name and argument classes
			MethodInfo methodInfo = new MethodInfo(methodName, args);
			classMatchFilter = new MatchClassNameFilter(new StringMatchBoot(StringMatchBootType.EQUALS, className), methodInfo);
		}

		return classMatchFilter;
	}
}
