/*
 * Sets up Akka HTTP instrumentation through the BCI engine. The constructor builds a
 * RuleSetApplier from the rule set of a new AkkaHttpRules. bindInterceptors registers twelve
 * interceptor instances from the injector with the fast interceptor registry, and apply and
 * unapply add or remove the rules through the RuleSetApplier.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class AkkaHttpRuleApplier implements IRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scalaAkkaHttpRuleApplier");

    /**
     * Built once in the constructor, so apply and unapply act on the same rule set.
     */
    private final RuleSetApplier ruleSetApplier;

    public AkkaHttpRuleApplier(final IBCIEngineService bciEngine) {
        // The rule set is read from AkkaHttpRules when the applier is created, so later changes to
        // those rules are not seen by this instance.
        ruleSetApplier = new RuleSetApplier(logger, bciEngine, new AkkaHttpRules().getRuleSet());
    }

    @Override
    public void bindInterceptors() {
        // The injector comes from a static lookup on LifeCycleManager rather than through the
        // constructor.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // When no injector is available yet, nothing is bound and the call returns quietly.
        if (dagger != null) {
            // Each bind hands the registry an instance taken from the injector; the request-stash
            // and response interceptors appear among these twelve.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getAkkaHttpStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getAkkaHttpCompletionInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getAkkaAsyncMultiNodeHttpCompletionInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaHttpExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncAkkaHttpExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncAkkaHttpExitEndInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncAkka25HttpExitEndInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaHttpErrorCodeInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaHttpResponseInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaHttpStashInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaHttpRequestRetrieverInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaHttpRequestStashInterceptor());
        }
    }

    @Override
    public void apply() {
        // Adds the Akka HTTP rules through the BCI engine.
        ruleSetApplier.applyRules();
    }

    @Override
    public void unapply() {
        // Removes the rules that apply added.
        ruleSetApplier.unapplyRules();
    }
}
