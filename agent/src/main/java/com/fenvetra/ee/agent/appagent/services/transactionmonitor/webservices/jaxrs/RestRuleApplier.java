/*
 * Registers the bytecode rules that instrument JAX-RS request handling in Sun Jersey and Glassfish
 * Jersey servers. applyRules first binds interceptor instances from the injector in the fast
 * interceptor registry, then applyServerSideInterceptors opens a new rule set, adds nine
 * transformation rules that each pair a class and method name filter with an interceptor class,
 * and finishes the set. The synchronous rules cover dispatch, request processing, resource method
 * invocation and response writing. The rest follow asynchronous requests from suspend into the
 * executor task and through the responder's intermediate steps, using getter chains to link the
 * producing and consuming sides.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

public class RestRuleApplier
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rs.RuleApplier");

	public static final String SUN_ABSTRACT_METHODO_DISPATCHER = "com.sun.jersey.server.impl.model.method.dispatch.ResourceJavaMethodDispatcher";
	public static final String DISPATCH_METHOD = "dispatch";


	public static final String ORG_GLASSFISH_JERSEY_SERVER_SERVER_RUNTIME = "org.glassfish.jersey.server.ServerRuntime";
	public static final String PROCESS = "process";

	public static final String ORG_GLASSFISH_JERSEY_ASYNC_RESPONDER = "org.glassfish.jersey.server.ServerRuntime$AsyncResponder";
	/**
	 * Names a nested class by its numeric suffix, and every filter uses EQUALS, so this rule
	 * matches only that exact class name.
	 */
	public static final String ORG_GLASSFISH_JERSEY_ASYNC_RESPONDER_2 = "org.glassfish.jersey.server.ServerRuntime$AsyncResponder$2";
	public static final String SUSPEND = "suspend";

	public static final String ORG_GLASSFISH_JERSEY_SERVER_RUNTIME_RESPONDER = "org.glassfish.jersey.server.ServerRuntime$Responder";
	public static final String ORG_GLASSFISH_JERSEY_RESOURCE_METHOD_INVOKER = "org.glassfish.jersey.server.model.ResourceMethodInvoker";
    /*
     * RunnableAdapter is private static final class RunnableAdapter<T> implements Callable<T>, interior to the java.util.concurrent.Executors class.
	*/
	public static final String RUNNABLE_ADAPTER = "java.util.concurrent.Executors$RunnableAdapter";


	public static final String WRITE_RESPONSE = "writeResponse";
	public static final String APPLY = "apply";
	public static final String RUN = "run";
	public static final String CALL = "call";
	public static final String INVOKE_MANAGED = "invokeManaged";
	public static final String THIS = "this";
	/**
	 * Each chain lists names resolved in order from the invoked object: this one is used on the $2
	 * class's run, reaching this$0 and then responder; ASYNC_RESPONDER_GETTER_CHAIN is used on the
	 * executor adapter's call, and MANAGED_ASYNC_RESPONDER_GETTER_CHAIN on invokeManaged.
	 */
	public static final String[] RESPONDER_GETTER_CHAIN = {"this$0", "responder"};
	public static final String[] ASYNC_RESPONDER_GETTER_CHAIN = {"task", "val$ar"};
	public static final String[] MANAGED_ASYNC_RESPONDER_GETTER_CHAIN = {"responder"};



	/**
	 * Owns the rule set lifecycle: startApplyingNewSet, then applyInterceptor per rule, then
	 * finishApplyingNewSet.
	 */
	private final BCIRuleApplier ruleApplier;

	public RestRuleApplier(IBCIEngineService bciEngine)
	{
		ruleApplier = new BCIRuleApplier(logger, bciEngine);
	}

	public void applyRules()
	{
		ServiceComponent dagger = LifeCycleManager.getInjector();
		// When the injector is not available, binding is skipped but the rules are still applied.
		if(dagger != null)
		{
			// Binds seven injector-built interceptors before the rules are applied; the
			// ActivityInProcess producer and consumer used by the final two rules are not bound in
			// this method.
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.sunJerseyInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jerseySplitInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jaxrsIdentificationInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jaxRsEntryCompletionInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jaxRsAsyncEntryMarkerInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jaxRsCallableProducerInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jaxRsCallableConsumerInterceptor());
		}
		applyServerSideInterceptors();
	}

	private void applyServerSideInterceptors()
	{
		// Starts a new set; every applyInterceptor call below adds to it until
		// finishApplyingNewSet closes it at the end.
		ruleApplier.startApplyingNewSet();

		MatchClassNameFilter matchClassNameFilter = new MatchClassNameFilter(SUN_ABSTRACT_METHODO_DISPATCHER,
				new StringMatchBoot(StringMatchBootType.EQUALS, DISPATCH_METHOD));
		// Sun Jersey dispatch: the class name is given as a plain string and the method name must
		// equal dispatch.
		TransformationRule ra1 = new TransformationRule(matchClassNameFilter, SunJerseyInterceptor.class);
		ruleApplier.applyInterceptor(ra1);

		matchClassNameFilter = new MatchClassNameFilter(ORG_GLASSFISH_JERSEY_SERVER_SERVER_RUNTIME,
				new StringMatchBoot(StringMatchBootType.EQUALS, PROCESS));
		ra1 = new TransformationRule(matchClassNameFilter, GlassfishJerseySplitInterceptor.class);
		ruleApplier.applyInterceptor(ra1);

		matchClassNameFilter = new MatchClassNameFilter(ORG_GLASSFISH_JERSEY_RESOURCE_METHOD_INVOKER,
				new StringMatchBoot(StringMatchBootType.EQUALS, APPLY));
		ra1 = new TransformationRule(matchClassNameFilter, JaxRSIdentificationInterceptor.class);
		ruleApplier.applyInterceptor(ra1);

		// suspend on AsyncResponder is matched twice, here for the async entry marker and again
		// below for the callable producer, so both interceptors see the same call.
		matchClassNameFilter = new MatchClassNameFilter(ORG_GLASSFISH_JERSEY_ASYNC_RESPONDER,
				new StringMatchBoot(StringMatchBootType.EQUALS, SUSPEND));
		ra1 = new TransformationRule(matchClassNameFilter, JaxRsAsyncEntryMarkerInterceptor.class);
		ruleApplier.applyInterceptor(ra1);
		matchClassNameFilter = new MatchClassNameFilter(ORG_GLASSFISH_JERSEY_SERVER_RUNTIME_RESPONDER,
				new StringMatchBoot(StringMatchBootType.EQUALS, WRITE_RESPONSE));
		ra1 = new TransformationRule(matchClassNameFilter, JaxRsEntryCompletionInterceptor.class);
		ruleApplier.applyInterceptor(ra1);

		// Entry time outside the thread pool.
		MethodInvocationDataGathererConfig getTask = MIDCUtils.createInvokedDataGathererConfig(new String[]{THIS});
		// The producer gathers the invoked object itself through the THIS chain, while the
		// consumer below reaches its object from the adapter through task and then val$ar.
		matchClassNameFilter = new MatchClassNameFilter(ORG_GLASSFISH_JERSEY_ASYNC_RESPONDER,
				new StringMatchBoot(StringMatchBootType.EQUALS, SUSPEND));
		ra1 = new TransformationRule(matchClassNameFilter, JaxRsCallableProducerInterceptor.class,
				CustomActivityContextHelper.createCustomActivityContext(getTask, true, true, null));
		ruleApplier.applyInterceptor(ra1);
		// Entry time inside the thread pool.
		MethodInvocationDataGathererConfig getRunnable = MIDCUtils.createInvokedDataGathererConfig(ASYNC_RESPONDER_GETTER_CHAIN);
		// This filter matches every call on the JDK's RunnableAdapter, not only Jersey work, so
		// the consumer interceptor runs for any such task.
		matchClassNameFilter = new MatchClassNameFilter(new StringMatchBoot(StringMatchBootType.EQUALS, RUNNABLE_ADAPTER),
				new StringMatchBoot(StringMatchBootType.EQUALS, CALL));
		ra1 = new TransformationRule(matchClassNameFilter, JaxRsCallableConsumerInterceptor.class,
				CustomActivityContextHelper.createCustomActivityContext(getRunnable, true, false, null));
		ruleApplier.applyInterceptor(ra1);

		// Asynch intermediate steps.
		matchClassNameFilter = new MatchClassNameFilter(new StringMatchBoot(StringMatchBootType.EQUALS, ORG_GLASSFISH_JERSEY_ASYNC_RESPONDER),
				new StringMatchBoot(StringMatchBootType.EQUALS, INVOKE_MANAGED));
		// Gathers responder from the invoked AsyncResponder; the rule below reuses the variable
		// with the two-step chain starting at this$0.
		MethodInvocationDataGathererConfig getResponder = MIDCUtils.createInvokedDataGathererConfig(MANAGED_ASYNC_RESPONDER_GETTER_CHAIN);
		ra1 = new TransformationRule(matchClassNameFilter, ActivityInProcessProducerInterceptor.class,
				CustomActivityContextHelper.createCustomActivityContext(getResponder, true, false, null));
		ruleApplier.applyInterceptor(ra1);

		getResponder = MIDCUtils.createInvokedDataGathererConfig(RESPONDER_GETTER_CHAIN);
		matchClassNameFilter = new MatchClassNameFilter(new StringMatchBoot(StringMatchBootType.EQUALS, ORG_GLASSFISH_JERSEY_ASYNC_RESPONDER_2),
				new StringMatchBoot(StringMatchBootType.EQUALS, RUN));
		ra1 = new TransformationRule(matchClassNameFilter, ActivityInProcessConsumerInterceptor.class,
				CustomActivityContextHelper.createCustomActivityContext(getResponder, true, false, null));
		ruleApplier.applyInterceptor(ra1);

		// A retransform failure is reported through the exception's own sendError and not
		// rethrown, so applyRules returns normally either way.
		try
		{
			ruleApplier.finishApplyingNewSet();
		}
		catch(UnableToRetransformException e)
		{
			e.sendError(logger, "Unable to re-transform jax-rs");
		}
	}
}
