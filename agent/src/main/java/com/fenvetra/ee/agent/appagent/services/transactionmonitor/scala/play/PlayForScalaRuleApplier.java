/*
 * Installs and removes the Play for Scala instrumentation as two rule sets, one of Play server
 * rules and one of Akka dispatch rules. It also binds the interceptors those rules use, taking
 * them from the dependency injector. The Akka rules depend on whether the async strategy uses
 * constructor instrumentation. The applier therefore remembers the flag it last built with and, on
 * each apply, rebuilds the Akka rule set when the flag has changed. Apply installs the Play rules
 * before the Akka rules, and unapply removes them in the same order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.ModifiableRuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaDispatchRules;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class PlayForScalaRuleApplier implements IRuleApplier {

    private final ModifiableRuleSetApplier akkaDispatchRuleSetApplier;
    private final RuleSetApplier playForScalaRuleSetApplier;
    private final AsyncInstrumentationStrategy asyncInstrumentationStrategy;
    /**
     * The flag value the current Akka rule set was built from; each apply compares it against the
     * live strategy.
     */
    private boolean previousValueForAsyncInstrumentationStrategy;

    public PlayForScalaRuleApplier(IADLogger logger, IBCIEngineService bciEngine, AsyncInstrumentationStrategy asyncInstrumentationStrategy) {
        this.asyncInstrumentationStrategy = asyncInstrumentationStrategy;
        previousValueForAsyncInstrumentationStrategy = asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync();
        playForScalaRuleSetApplier = new RuleSetApplier(logger, bciEngine, new PlayForScalaRules().getRuleSet());
        // Built with the flag read at construction; apply may replace this rule set later.
        akkaDispatchRuleSetApplier = new ModifiableRuleSetApplier(logger, bciEngine, new AkkaDispatchRules(previousValueForAsyncInstrumentationStrategy).getRuleSet());
    }

    @Override
    public void bindInterceptors() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // With no injector available, nothing is bound and the call does nothing.
        if (dagger != null) {
            // Each binding registers an injector-provided instance of an interceptor class used by
            // the Play or Akka rules.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.messageReceivedEntryPointInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.playAsyncContextCompletionInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.playPre25AsyncContextCompletionInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.playAsyncEntryMarkerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.playResponseInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.playNettyResponseInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaLocalActorProducerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.forkJoinTaskConsumer());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.forkJoinTaskProducer());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.play211ForkJoinTaskConsumer());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.play211ForkJoinTaskProducer());
        }
    }

    @Override
    public void apply() {
        playForScalaRuleSetApplier.applyRules();
        // Must run before the Akka rules are applied so the installed set matches the current
        // strategy. For example, with a set built for false and a strategy now returning true, a
        // fresh AkkaDispatchRules(true) set is installed.
        reconstructAkkaRuleSetIfNeeded();
        akkaDispatchRuleSetApplier.applyRules();
    }

    @Override
    public void unapply() {
        playForScalaRuleSetApplier.unapplyRules();
        // Removes whichever Akka rule set was last set, which may be a rebuilt one.
        akkaDispatchRuleSetApplier.unapplyRules();
    }

    private void reconstructAkkaRuleSetIfNeeded() {
        // Reads the strategy twice, once to compare and once to store.
        if (previousValueForAsyncInstrumentationStrategy != asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync()) {
            previousValueForAsyncInstrumentationStrategy = asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync();
            RuleSet newRuleSet = new AkkaDispatchRules(previousValueForAsyncInstrumentationStrategy).getRuleSet();
            akkaDispatchRuleSetApplier.setRuleSet(newRuleSet);
        }
    }

}
