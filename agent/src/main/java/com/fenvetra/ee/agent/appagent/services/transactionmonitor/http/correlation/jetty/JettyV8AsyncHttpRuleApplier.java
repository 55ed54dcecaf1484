/*
 * Connects the Jetty v8 rule set from JettyV8AsyncHttpRules to the bytecode instrumentation engine
 * and registers the interceptors those rules name. The constructor wraps the rules in a
 * RuleSetApplier, and apply() and unapply() pass straight through to it. bindInterceptors() makes
 * the interceptors available either as instances from the dependency graph or as plain classes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class JettyV8AsyncHttpRuleApplier implements IRuleApplier
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.JettyV8AsyncHttpRuleApplier");
	/**
	 * Built once in the constructor and shared by apply and unapply, so unapplying acts on exactly
	 * the rule set that was applied.
	 */
	private RuleSetApplier jettyV8RuleApplier;

	public JettyV8AsyncHttpRuleApplier(IBCIEngineService bciEngineService)
	{
		jettyV8RuleApplier = new RuleSetApplier(logger, bciEngineService, new JettyV8AsyncHttpRules().getRuleSet());
	}

	@Override
	public void bindInterceptors()
	{
		// When an injector is present, the interceptors are bound as instances taken from the
		// dependency graph, which keeps their injected collaborators. A null injector falls back
		// to binding each class under its own class name.
		ServiceComponent dagger = LifeCycleManager.getInjector();

		if (dagger != null)
		{
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jettyV8AsyncHttpExitInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jettyV8AsyncHttpExitStartInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jettyV8AsyncHttpExitEndInterceptor());
		}
		else
		{
			InterceptorClassRegistryBoot.bindClass(JettyV8HttpExitInterceptor.class.getName(), JettyV8HttpExitInterceptor.class);
			InterceptorClassRegistryBoot.bindClass(JettyV8AsyncHttpExitStartInterceptor.class.getName(), JettyV8AsyncHttpExitStartInterceptor.class);
			InterceptorClassRegistryBoot.bindClass(JettyV8AsyncHttpExitEndInterceptor.class.getName(), JettyV8AsyncHttpExitEndInterceptor.class);
		}
	}

	@Override
	public void unapply()
	{
		jettyV8RuleApplier.unapplyRules();
	}

	@Override
	public void apply()
	{
		jettyV8RuleApplier.applyRules();
	}
}
