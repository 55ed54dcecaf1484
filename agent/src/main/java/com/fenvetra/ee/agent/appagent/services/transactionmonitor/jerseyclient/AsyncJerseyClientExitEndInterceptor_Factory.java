/*
 * Builds AsyncJerseyClientExitEndInterceptor instances for the Dagger dependency graph. It holds
 * one Provider per constructor argument plus a members injector. Each get() asks every provider
 * for a value, calls the constructor with those values, then applies the members injector to the
 * new object and returns it. The static create method is a shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncJerseyClientExitEndInterceptor_Factory implements Factory<AsyncJerseyClientExitEndInterceptor> {
    /**
     * Applied after construction to fill any injected members that the constructor does not take.
     */
    private final MembersInjector<AsyncJerseyClientExitEndInterceptor> asyncJerseyClientExitEndInterceptorMembersInjector;
    private final Provider<AFTEPConstructorArgs> argsProvider;
    private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
    private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
    private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

    public AsyncJerseyClientExitEndInterceptor_Factory(MembersInjector<AsyncJerseyClientExitEndInterceptor> asyncJerseyClientExitEndInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
        // These checks run only when the JVM has assertions enabled; without them a null argument
        // is stored and fails only once get() uses it.
        assert asyncJerseyClientExitEndInterceptorMembersInjector != null;
        this.asyncJerseyClientExitEndInterceptorMembersInjector = asyncJerseyClientExitEndInterceptorMembersInjector;
        assert argsProvider != null;
        this.argsProvider = argsProvider;
        assert asyncExitADDRegInfoRegistryProvider != null;
        this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
        assert exitADDRegistrarProvider != null;
        this.exitADDRegistrarProvider = exitADDRegistrarProvider;
        assert sensitiveDataScrubberProvider != null;
        this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
    }

    @Override
    public AsyncJerseyClientExitEndInterceptor get() {
        // Values are fetched from the providers in constructor order on every call, so whether the
        // same dependency instances are reused depends on each provider's scope. Member injection
        // runs on the fully constructed instance.
        return MembersInjectors.injectMembers(asyncJerseyClientExitEndInterceptorMembersInjector, new AsyncJerseyClientExitEndInterceptor(argsProvider.get(), asyncExitADDRegInfoRegistryProvider.get(), exitADDRegistrarProvider.get(), sensitiveDataScrubberProvider.get()));
    }

    public static Factory<AsyncJerseyClientExitEndInterceptor> create(MembersInjector<AsyncJerseyClientExitEndInterceptor> asyncJerseyClientExitEndInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
        // Takes the same five arguments as the constructor, with the same non-null expectations.
        return new AsyncJerseyClientExitEndInterceptor_Factory(asyncJerseyClientExitEndInterceptorMembersInjector, argsProvider, asyncExitADDRegInfoRegistryProvider, exitADDRegistrarProvider, sensitiveDataScrubberProvider);
    }
}
