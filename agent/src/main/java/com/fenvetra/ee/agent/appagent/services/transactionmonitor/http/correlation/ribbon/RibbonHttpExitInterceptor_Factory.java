/*
 * Dagger factory that builds RibbonHttpExitInterceptor from five dependency providers and then
 * runs its members injector on the new instance. create() only wraps the given providers. Each
 * get() call pulls every provider once and builds a fresh interceptor through the @Inject
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class RibbonHttpExitInterceptor_Factory implements Factory<RibbonHttpExitInterceptor> {
    /**
     * This injector runs after construction, so field or method injection on the interceptor or
     * its parents happens after the constructor has already used the constructor-injected values.
     */
    private final MembersInjector<RibbonHttpExitInterceptor> ribbonHttpExitInterceptorMembersInjector;
    private final Provider<TxCorrelator> txCorrelatorProvider;
    private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
    private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
    private final Provider<RibbonReflector> ribbonReflectorProvider;
    private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

    public RibbonHttpExitInterceptor_Factory(MembersInjector<RibbonHttpExitInterceptor> ribbonHttpExitInterceptorMembersInjector,
            Provider<TxCorrelator> txCorrelatorProvider,
            Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
            Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
            Provider<RibbonReflector> ribbonReflectorProvider,
            Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
        // These checks only run when Java assertions are enabled. With assertions off, a null
        // provider surfaces later as a NullPointerException in get().
        assert ribbonHttpExitInterceptorMembersInjector != null;
        this.ribbonHttpExitInterceptorMembersInjector = ribbonHttpExitInterceptorMembersInjector;
        assert txCorrelatorProvider != null;
        this.txCorrelatorProvider = txCorrelatorProvider;
        assert exitADDRegistrarProvider != null;
        this.exitADDRegistrarProvider = exitADDRegistrarProvider;
        assert asyncExitADDRegInfoRegistryProvider != null;
        this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
        assert ribbonReflectorProvider != null;
        this.ribbonReflectorProvider = ribbonReflectorProvider;
        assert sensitiveDataScrubberProvider != null;
        this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
    }

    @Override
    public RibbonHttpExitInterceptor get() {
        // The constructor arguments are evaluated left to right, so the providers are called in
        // parameter order. The members injector runs on the instance after the constructor
        // returns.
        return MembersInjectors.injectMembers(ribbonHttpExitInterceptorMembersInjector, new RibbonHttpExitInterceptor(txCorrelatorProvider.get(), exitADDRegistrarProvider.get(), asyncExitADDRegInfoRegistryProvider.get(), ribbonReflectorProvider.get(), sensitiveDataScrubberProvider.get()));
    }

    /**
     * Static entry point that passes the same six arguments unchanged to the constructor.
     */
    public static Factory<RibbonHttpExitInterceptor> create(MembersInjector<RibbonHttpExitInterceptor> ribbonHttpExitInterceptorMembersInjector,
            Provider<TxCorrelator> txCorrelatorProvider,
            Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
            Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
            Provider<RibbonReflector> ribbonReflectorProvider,
            Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
        return new RibbonHttpExitInterceptor_Factory(ribbonHttpExitInterceptorMembersInjector, txCorrelatorProvider, exitADDRegistrarProvider, asyncExitADDRegInfoRegistryProvider, ribbonReflectorProvider, sensitiveDataScrubberProvider);
    }
}
