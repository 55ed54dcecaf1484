/*
 * Groups the RxJava 1 and RxJava 2 rule sets behind one apply/unapply switch for the bytecode
 * engine. The constructor wraps each rule set in its own RuleSetApplier, both sharing this class's
 * logger and the BCI engine service. bindInterceptors separately registers the three interceptor
 * instances those rules use. apply and unapply then act on both versions together, RxJava 1 first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v1.RxJava1Rules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v2.RxJava2Rules;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RxJavaRuleApplier implements IRuleApplier{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.customactivity.RxJavaRuleApplier");

    private final RuleSetApplier rxJava1RuleSetApplier;
    private final RuleSetApplier rxJava2RuleSetApplier;

    @Inject
    public RxJavaRuleApplier(BCIEngineService bciEngineService,
                             RxJava1Rules rxJava1Rules,
                             RxJava2Rules rxJava2Rules) {
        // Each rule set is read once at construction, so later changes inside the rule objects are
        // not picked up by these appliers.
        rxJava1RuleSetApplier = new RuleSetApplier(logger, bciEngineService, rxJava1Rules.getRuleSet());
        rxJava2RuleSetApplier = new RuleSetApplier(logger, bciEngineService, rxJava2Rules.getRuleSet());

    }

    @Override
    public void bindInterceptors(){

        ServiceComponent dagger = LifeCycleManager.getInjector();
        if(dagger != null){
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.rxJavaSubscriptionInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.rxJava2ProducerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.rxJava2ConsumerInterceptor());
        }
    }

    @Override
    public void apply() {
        // Applies RxJava 1 rules and then RxJava 2 rules. If the first call throws, the second is
        // not reached.
        rxJava1RuleSetApplier.applyRules();
        rxJava2RuleSetApplier.applyRules();
    }

    @Override
    public void unapply() {
        // Removes rules in the same order as apply, RxJava 1 first, rather than in reverse.
        rxJava1RuleSetApplier.unapplyRules();
        rxJava2RuleSetApplier.unapplyRules();
    }

    /**
     * Only the RxJava 2 applier is exposed, so outside callers can act on RxJava 2 rules without
     * touching RxJava 1.
     */
    public RuleSetApplier getRxJava2RuleSetApplier() {
        return rxJava2RuleSetApplier;
    }
}
