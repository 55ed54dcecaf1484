/*
 * Installs the Spray instrumentation. The constructor builds one RuleSetApplier from SprayRules,
 * and apply and unapply hand that same rule set to the bytecode engine to add or remove it.
 * bindInterceptors registers instances of the six interceptors built by the injector component, so
 * the rules can reach them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Sets up the entry and exit interceptors for spray.io instances
 *
 */
public class SprayRuleApplier implements IRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scalaSprayRuleApplier");

    private final RuleSetApplier ruleSetApplier;

    public SprayRuleApplier(final IBCIEngineService bciEngine) {
        // The rule set is built once here, so apply and unapply always work on the same rules.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngine, new SprayRules().getRuleSet());
    }

    @Override
    public void bindInterceptors() {

        ServiceComponent dagger = LifeCycleManager.getInjector();
        // With no injector yet, none of the interceptors are bound and no error is raised; binding
        // is all six or none.
        if(dagger != null){
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.sprayEntryStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.sprayExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.sprayErrorCodeInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.sprayEntryCompletionInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncSprayExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncSprayExitEndInterceptor());
        }
    }

    @Override
    public void apply() {
        ruleSetApplier.applyRules();
    }

    @Override
    public void unapply() {
        ruleSetApplier.unapplyRules();
    }
}
