/*
 * Connects the http4s exit rule set to the bytecode engine and registers the interceptor instances
 * those rules name. The constructor wraps the rules from Http4sExitRules in a RuleSetApplier.
 * apply and unapply hand work to that RuleSetApplier. bindInterceptors registers the three
 * interceptor singletons from the global injector, so the classes named in the rules resolve to
 * live objects.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s;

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
 * rule applier for http4s
 */
@Singleton
public class Http4sExitRuleApplier implements IRuleApplier {

    /**
     * This logger is passed to RuleSetApplier, so rule application messages appear under this
     * logger name.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.Http4sExitRuleApplier");
    private final RuleSetApplier ruleSetApplier;

    @Inject
    public Http4sExitRuleApplier(IBCIEngineService bciEngineService, Http4sExitRules http4sRules) {
        // The rule set is read once, here. Http4sExitRules builds it in its own constructor and
        // keeps it in a final field, so it cannot change after this point.
        ruleSetApplier = new RuleSetApplier(logger, bciEngineService, http4sRules.getRuleSet());
    }

    @Override
    public void bindInterceptors() {
        // If the injector is not yet available, nothing is bound and no error is raised. The three
        // instances registered below match the three interceptor classes used by the exit rules in
        // Http4sExitRules.
        ServiceComponent serviceComponent = LifeCycleManager.getInjector();
        if(serviceComponent != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(serviceComponent.http4SExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(serviceComponent.http4SExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(serviceComponent.http4SExitEndInterceptor());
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
