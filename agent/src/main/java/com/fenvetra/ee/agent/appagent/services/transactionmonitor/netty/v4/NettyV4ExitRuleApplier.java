/*
 * Applies and removes the Netty v4 exit instrumentation rule set and registers the interceptors
 * those rules call. The constructor builds a RuleSetApplier from the injected rule set. apply and
 * unapply delegate to it and record the outcome in a volatile flag, which
 * addOrRemoveNettyV4ExitRules reads to act only when the wanted state differs from the current
 * one. bindInterceptors fetches its interceptors from the global injector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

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
public class NettyV4ExitRuleApplier implements IRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4." + NettyV4ExitRuleApplier.class.getSimpleName());

    private final RuleSetApplier ruleSetApplier;
    /**
     * Set only after applyRules or unapplyRules returns. If either throws, the flag keeps its
     * previous value.
     */
    private volatile boolean nettyV4ExitRulesApplied = false;


    @Inject
    public NettyV4ExitRuleApplier(IBCIEngineService ibciEngineService, NettyV4ExitRules nettyV4ExitRules) {
        ruleSetApplier =
                new RuleSetApplier(logger, ibciEngineService, nettyV4ExitRules.getRuleSet());
    }


    @Override
    public void bindInterceptors() {
        // When the injector is not yet available, nothing is bound and the call returns without
        // any message.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            // Binds nine interceptor instances in total: seven Netty ones, then two Micronaut
            // ones.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(
                    dagger.nettyV4ExitProducerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(
                    dagger.nettyV4ExitConsumerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(
                    dagger.nettyV4ExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(
                    dagger.nettyV4ExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(
                    dagger.nettyV4ExitEndInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(
                    dagger.nettyV4ExitMarkerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(
                    dagger.nettyMarkerInterceptor());

            // adding interceptor bindings for micronaut
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(
                    dagger.micronautExitProducerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(
                    dagger.micronautExitConsumerInterceptor());

        }
    }

    @Override
    public void apply() {
        ruleSetApplier.applyRules();
        nettyV4ExitRulesApplied = true;
    }

    @Override
    public void unapply() {
        ruleSetApplier.unapplyRules();
        nettyV4ExitRulesApplied = false;
    }

    public void addOrRemoveNettyV4ExitRules(boolean enabled) {
        // Example: flag false and enabled true applies the rules; flag true and enabled true does
        // nothing; flag true and enabled false unapplies them; flag false and enabled false does
        // nothing.
        if (!nettyV4ExitRulesApplied && enabled) {
            this.apply();
        } else if (nettyV4ExitRulesApplied && !enabled) {
            this.unapply();
        }
    }
}
