/*
 * Builds the Akka rule set once, at construction, and installs or removes it through a
 * RuleSetApplier. The rules come from AkkaRules, which reads the async strategy only inside this
 * constructor, so a later change to that strategy does not alter the rules here. bindInterceptors
 * takes seven interceptor instances from the dependency injector and registers each with the fast
 * interceptor registry; apply and unapply only delegate.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class AkkaRuleApplier implements IRuleApplier {

    /**
     * Passed into the RuleSetApplier below, so messages from applying and removing rules are
     * logged under this category.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scalaAkkaRuleApplier");
    private final RuleSetApplier ruleSetApplier;

    public AkkaRuleApplier(IBCIEngineService bciEngine,
                           AsyncInstrumentationStrategy asyncConfiguration) {
        // The rule set is computed once and kept; apply and unapply both act on this same
        // instance.
        ruleSetApplier = new RuleSetApplier(logger, bciEngine, new AkkaRules(asyncConfiguration).getRuleSet());
    }

    public void bindInterceptors() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // With no injector available the method returns without binding anything and without
        // logging.
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akka220HeaderPropagationInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akka220RemoteProtocolTransactionDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akka220RemoteActorIncomingCorrelationInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaExitPointInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaMessageDeserializerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaLocalActorProducerDataCollectorInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaLocalActorConsumerInterceptor());
        }
    }

    public void apply() {
        // Uses the rule set built in the constructor, so the constructor-mode choice made then
        // still holds.
        ruleSetApplier.applyRules();
    }


    public void unapply() {
        ruleSetApplier.unapplyRules();
    }

}
