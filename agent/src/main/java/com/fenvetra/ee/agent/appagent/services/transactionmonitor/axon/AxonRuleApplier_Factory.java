/*
 * A Dagger-style provider that builds a new AxonRuleApplier. The engine service and the
 * constructor arguments are pulled from their providers on every get(). Instances are made through
 * the static create method or the public constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory class for AxonRuleApplier.
 */
public final class AxonRuleApplier_Factory implements Factory<AxonRuleApplier> {

    private final Provider<IBCIEngineService> bciEngineServiceProvider;
    private final Provider<AxonConstructorArgs> axonConstructorArgsProvider;

    public AxonRuleApplier_Factory(Provider<IBCIEngineService> bciEngineServiceProvider,
                                Provider<AxonConstructorArgs> axonConstructorArgsProvider)
    {
        // These checks run only when Java assertions are enabled. Otherwise a null provider is
        // stored and fails later, at get().
        assert bciEngineServiceProvider != null;
        this.bciEngineServiceProvider = bciEngineServiceProvider;
        assert axonConstructorArgsProvider != null;
        this.axonConstructorArgsProvider = axonConstructorArgsProvider;
    }

    /**
     * Each call asks both providers again and constructs a new applier, so no instance is cached
     * here.
     */
    @Override
    public AxonRuleApplier get() {
        return new AxonRuleApplier(
                bciEngineServiceProvider.get(),
                axonConstructorArgsProvider.get());
    }

    public static Factory<AxonRuleApplier> create(Provider<IBCIEngineService> bciEngineServiceProvider,
                                               Provider<AxonConstructorArgs> axonConstructorArgsProvider) {
        return new AxonRuleApplier_Factory(bciEngineServiceProvider, axonConstructorArgsProvider);
    }
}
