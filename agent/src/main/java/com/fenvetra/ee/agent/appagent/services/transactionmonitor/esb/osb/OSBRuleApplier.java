/*
 * Controls bytecode instrumentation for OSB: it holds one rule set applier for the core OSB rules
 * and one for the OSB web service rules, both built on the injected BCI engine. apply and unapply
 * switch both sets together, addOrRemoveWebServiceRules toggles only the web service set, and
 * bindInterceptors registers the OSB interceptor instances taken from the lifecycle injector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OSBRuleApplier implements IRuleApplier {

	private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OSBRuleApplier");
	private final RuleSetApplier osbRuleSetApplier;
	private final RuleSetApplier webServiceRuleSetApplier;
	/**
	 * Tracks whether the web service rules are currently applied; it starts false and is changed
	 * only by the two private helpers.
	 */
	private boolean webServicRulesApplied;

	@Inject
	public OSBRuleApplier(IBCIEngineService bciEngine) {
		osbRuleSetApplier = new RuleSetApplier(logger, bciEngine, new OSBRules().getRuleSet());
		webServiceRuleSetApplier = new RuleSetApplier(logger, bciEngine, new OSBWebServiceRules().getRuleSet());
	}

	@Override
	public void bindInterceptors() {
		ServiceComponent dagger = LifeCycleManager.getInjector();
		// Without an injector nothing is bound, and no error is reported.
		if(dagger != null) {
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.osbSoapExitPointInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.osbSoapExitStartInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.osbSoapExitEndInterceptor());

			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.osbServletEntryMarkerInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.osbServletEntryCompletionInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.weblogicServletEntryInterceptor());

			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.osbWebServiceEntryInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.osbWebServiceEntryMarkerInterceptor());

		}
	}

	@Override
	public void apply() {
		osbRuleSetApplier.applyRules();
		// This applies the web service rules regardless of the flag, going through the helper so
		// the flag becomes true.
		applyWebServiceRules();
	}

	@Override
	public void unapply() {
		osbRuleSetApplier.unapplyRules();
		removeWebServiceRules();
	}

	public void addOrRemoveWebServiceRules(boolean enabled) {
		// Acts only on a state change: enabling when already applied or disabling when already
		// removed does nothing, so this path never applies the web service rules twice in a row.
		if (!webServicRulesApplied && enabled) {
			applyWebServiceRules();
		} else if (webServicRulesApplied && !enabled) {
			removeWebServiceRules();
		}
	}

	private void applyWebServiceRules() {
		webServiceRuleSetApplier.applyRules();
		webServicRulesApplied = true;
	}

	private void removeWebServiceRules() {
		webServiceRuleSetApplier.unapplyRules();
		webServicRulesApplied = false;
	}
}
