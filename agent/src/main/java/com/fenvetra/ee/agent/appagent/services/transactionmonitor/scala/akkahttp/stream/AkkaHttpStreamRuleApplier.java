/*
 * Installs the bytecode rules that trace Akka HTTP stream requests. The constructor wraps the
 * rules from AkkaHttpStreamRules in a RuleSetApplier tied to the given BCI engine. apply() first
 * registers the start and completion interceptor instances taken from the global injector, then
 * applies the rules; unapply() only removes the rules again.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream;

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

/**
 * This class is used to create and apply rules for an Akka HTTP Stream interceptor.
 */
@Singleton
public class AkkaHttpStreamRuleApplier implements IRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scalaAkkaHttpStreamRuleApplier");

    private final RuleSetApplier ruleSetApplier;

    @Inject
    public AkkaHttpStreamRuleApplier(IBCIEngineService bciEngine) {
        ruleSetApplier = new RuleSetApplier(logger, bciEngine, new AkkaHttpStreamRules().getRuleSet());
    }


    /**
     * This method registers the Akka Http Stream entry start and completion interceptors.
     */
    @Override
    public void bindInterceptors() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // If the injector is not set up yet, no interceptor instances are registered, but apply()
        // still goes on to apply the rules.
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaHttpStreamEntryStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaHttpStreamEntryCompletionInterceptor());
        }
    }

    @Override
    public void apply() {
        // Interceptors are registered before the rules are applied, so the instances are in the
        // registry before any class is rewritten to call them.
        bindInterceptors();
        ruleSetApplier.applyRules();
    }

    @Override
    public void unapply() {
        // Only the rules are removed; the interceptor instances registered in bindInterceptors
        // stay registered.
        ruleSetApplier.unapplyRules();
    }
}
