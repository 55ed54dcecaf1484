/*
 * Builds AsyncRibbonExitPointEndInterceptor instances for dagger. Each get() reads one value from
 * each of the five constructor providers, constructs the interceptor, and then passes it to the
 * members injector through MembersInjectors.injectMembers. The factory itself holds only the
 * providers and caches nothing. Whether one interceptor is shared depends on how the injector
 * scopes this binding, and the interceptor class carries @Singleton. create is a static route to
 * the constructor that takes the same arguments in the same order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncRibbonExitPointEndInterceptor_Factory
implements Factory<AsyncRibbonExitPointEndInterceptor> {
    /**
     * The members injector is applied after construction, so any field or method injection on the
     * interceptor happens after its constructor has run.
     */
    private final MembersInjector<AsyncRibbonExitPointEndInterceptor> asyncRibbonExitPointEndInterceptorMembersInjector;
    private final Provider<AFTEPConstructorArgs> argsProvider;
    private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
    private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
    private final Provider<RibbonReflector> ribbonReflectorProvider;
    private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

    public AsyncRibbonExitPointEndInterceptor_Factory(MembersInjector<AsyncRibbonExitPointEndInterceptor> asyncRibbonExitPointEndInterceptorMembersInjector,
                                                      Provider<AFTEPConstructorArgs> argsProvider,
                                                      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
                                                      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
                                                      Provider<RibbonReflector> ribbonReflectorProvider,
                                                      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {

        // These null checks use assert, so they run only when assertions are enabled. Otherwise a
        // null provider shows up as a NullPointerException on the first get().
        assert asyncRibbonExitPointEndInterceptorMembersInjector != null;
        this.asyncRibbonExitPointEndInterceptorMembersInjector = asyncRibbonExitPointEndInterceptorMembersInjector;
        assert argsProvider != null;
        this.argsProvider = argsProvider;
        assert asyncExitADDRegInfoRegistryProvider != null;
        this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
        assert exitADDRegistrarProvider != null;
        this.exitADDRegistrarProvider = exitADDRegistrarProvider;
        assert ribbonReflectorProvider != null;
        this.ribbonReflectorProvider = ribbonReflectorProvider;
        assert sensitiveDataScrubberProvider != null;
        this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
    }

    @Override
    public AsyncRibbonExitPointEndInterceptor get() {
        // The provider order must match the constructor's parameters: args, registration info
        // registry, registrar, reflector, scrubber. All five providers are read on every call.
        return MembersInjectors.injectMembers(asyncRibbonExitPointEndInterceptorMembersInjector,
                new AsyncRibbonExitPointEndInterceptor(
                        argsProvider.get(),
                        asyncExitADDRegInfoRegistryProvider.get(),
                        exitADDRegistrarProvider.get(),
                        ribbonReflectorProvider.get(),
                        sensitiveDataScrubberProvider.get()));
    }

    /**
     * Takes the same six arguments as the constructor and returns the new factory typed as
     * Factory.
     */
    public static Factory<AsyncRibbonExitPointEndInterceptor> create(MembersInjector<AsyncRibbonExitPointEndInterceptor> asyncRibbonExitPointEndInterceptorMembersInjector,
                                                                     Provider<AFTEPConstructorArgs> argsProvider,
                                                                     Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
                                                                     Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
                                                                     Provider<RibbonReflector> ribbonReflectorProvider,
                                                                     Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {

        return new AsyncRibbonExitPointEndInterceptor_Factory(asyncRibbonExitPointEndInterceptorMembersInjector, argsProvider, asyncExitADDRegInfoRegistryProvider, exitADDRegistrarProvider, ribbonReflectorProvider, sensitiveDataScrubberProvider);
    }
}
