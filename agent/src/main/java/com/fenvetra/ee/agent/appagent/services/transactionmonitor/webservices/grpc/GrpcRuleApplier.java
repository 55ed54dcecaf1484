/*
 * Switches the gRPC rule set on and off in the bytecode engine. The constructor wraps the
 * GrpcRules rule set in a ModifiableRuleSetApplier. apply binds the six gRPC interceptor instances
 * from the injector and then applies the rules; unapply removes them. A volatile flag records the
 * last state set, so addOrRemoveRules, which GrpcConfiguration calls, acts only on a change.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.ModifiableRuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GrpcRuleApplier implements IRuleApplier {

    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.grpc.GrpcRuleApplier");

    private final ModifiableRuleSetApplier ruleSetApplier;
    private volatile boolean rulesApplied;

    @Inject
    public GrpcRuleApplier(IBCIEngineService bciEngine) {
        ruleSetApplier = new ModifiableRuleSetApplier(logger, bciEngine, new GrpcRules().getRuleSet());
    }

    @Override
    public void bindInterceptors() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // When the injector is null, no interceptors are bound, but apply still goes on to apply
        // the rules.
        if (null != dagger) {
            // Entry interceptors
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.grpcEntryInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.grpcAsyncEntryMarkerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.grpcAsyncEntryCompletionInterceptor());
    
            // Exit interceptors
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.grpcClientExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.grpcAsyncExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.grpcAsyncExitEndInterceptor());
        }
    }

    @Override
    public void apply() {
        // Binding runs before applyRules, so the interceptor instances are registered before the
        // rules are applied.
        bindInterceptors();
        ruleSetApplier.applyRules();
        rulesApplied = true;
    }

    @Override
    public void unapply() {
        ruleSetApplier.unapplyRules();
        rulesApplied = false;
    }

    /**
     * Acts only when the requested state differs from the flag. For example, enabled=true with
     * rulesApplied=false calls apply; true with true, or false with false, does nothing.
     */
    public void addOrRemoveRules(boolean enabled) {
        if (!rulesApplied && enabled) {
            apply();
        } else if (rulesApplied && !enabled) {
            unapply();
        }
    }

}
