/*
 * Builds SprayExitInterceptor instances for dependency injection. get() takes one value from each
 * of the five providers, passes them to the constructor in a fixed order, then runs the members
 * injector on the new object before returning it. create() is a static shortcut to the
 * constructor. Each get() asks every provider again, so whether dependencies are shared between
 * interceptors depends on how those providers are scoped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SprayExitInterceptor_Factory implements Factory<SprayExitInterceptor> {
    /**
     * Runs after construction to fill any injected fields or methods of SprayExitInterceptor that
     * the constructor does not take.
     */
    private final MembersInjector<SprayExitInterceptor> sprayExitInterceptorMembersInjector;
    private final Provider<TxCorrelator> txCorrelatorProvider;
    private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
    private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
    private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;
    private final Provider<AFTEPConstructorArgs> argsProvider;

    public SprayExitInterceptor_Factory(MembersInjector<SprayExitInterceptor> sprayExitInterceptorMembersInjector,
                                        Provider<TxCorrelator> txCorrelatorProvider,
                                        Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
                                        Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
                                        Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider,
                                        Provider<AFTEPConstructorArgs> argsProvider) {
        // These null checks only run when the JVM has assertions enabled (-ea); otherwise a null
        // provider is stored and fails later with a NullPointerException inside get().
        assert sprayExitInterceptorMembersInjector != null;
        this.sprayExitInterceptorMembersInjector = sprayExitInterceptorMembersInjector;
        assert txCorrelatorProvider != null;
        this.txCorrelatorProvider = txCorrelatorProvider;
        assert exitADDRegistrarProvider != null;
        this.exitADDRegistrarProvider = exitADDRegistrarProvider;
        assert asyncExitADDRegInfoRegistryProvider != null;
        this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
        assert sensitiveDataScrubberProvider != null;
        this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
        assert argsProvider != null;
        this.argsProvider = argsProvider;
    }

    public SprayExitInterceptor get() {
        // The argument order must match the SprayExitInterceptor constructor's parameter order.
        // injectMembers returns the same instance it was given, after injection.
        return MembersInjectors.injectMembers(sprayExitInterceptorMembersInjector,
                new SprayExitInterceptor(
                        txCorrelatorProvider.get(),
                        exitADDRegistrarProvider.get(),
                        asyncExitADDRegInfoRegistryProvider.get(),
                        sensitiveDataScrubberProvider.get(),
                        argsProvider.get()));
    }

    /**
     * Equivalent to calling the constructor; the same null assertions apply.
     */
    public static Factory<SprayExitInterceptor> create(MembersInjector<SprayExitInterceptor> sprayExitInterceptorMembersInjector,
                                                       Provider<TxCorrelator> txCorrelatorProvider,
                                                       Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
                                                       Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
                                                       Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider,
                                                       Provider<AFTEPConstructorArgs> argsProvider) {
        return new SprayExitInterceptor_Factory(sprayExitInterceptorMembersInjector,
                txCorrelatorProvider,
                exitADDRegistrarProvider,
                asyncExitADDRegInfoRegistryProvider,
                sensitiveDataScrubberProvider,
                argsProvider);
    }
}
