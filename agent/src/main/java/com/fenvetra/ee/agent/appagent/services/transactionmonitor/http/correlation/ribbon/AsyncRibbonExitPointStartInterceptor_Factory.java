/*
 * Creates AsyncRibbonExitPointStartInterceptor for dagger. get() builds a new interceptor from the
 * args and reflector providers and then passes it through the members injector. create takes the
 * same three arguments as the constructor and wraps them in a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncRibbonExitPointStartInterceptor_Factory
implements Factory<AsyncRibbonExitPointStartInterceptor> {
    private final MembersInjector<AsyncRibbonExitPointStartInterceptor> asyncRibbonExitPointStartInterceptorMembersInjector;
    private final Provider<ATEPConstructorArgs> argsProvider;
    private final Provider<RibbonReflector> ribbonReflectorProvider;

    public AsyncRibbonExitPointStartInterceptor_Factory(MembersInjector<AsyncRibbonExitPointStartInterceptor> asyncRibbonExitPointStartInterceptorMembersInjector,
                                                        Provider<ATEPConstructorArgs> argsProvider,
                                                        Provider<RibbonReflector> ribbonReflectorProvider) {

        // These asserts guard against nulls only when assertions are enabled. Otherwise the fields
        // are assigned exactly as given, and a null provider fails on get().
        assert asyncRibbonExitPointStartInterceptorMembersInjector != null;
        this.asyncRibbonExitPointStartInterceptorMembersInjector = asyncRibbonExitPointStartInterceptorMembersInjector;
        assert argsProvider != null;
        this.argsProvider = argsProvider;
        assert ribbonReflectorProvider != null;
        this.ribbonReflectorProvider = ribbonReflectorProvider;
    }

    @Override
    public AsyncRibbonExitPointStartInterceptor get() {
        // Each call reads both providers again and constructs a new interceptor. Sharing one
        // instance is left to the binding's scope, which the class requests through its @Singleton
        // annotation.
        return MembersInjectors.injectMembers(asyncRibbonExitPointStartInterceptorMembersInjector,
                new AsyncRibbonExitPointStartInterceptor(
                        argsProvider.get(),
                        ribbonReflectorProvider.get()));
    }

    public static Factory<AsyncRibbonExitPointStartInterceptor> create(MembersInjector<AsyncRibbonExitPointStartInterceptor> asyncRibbonExitPointStartInterceptorMembersInjector,
                                                                       Provider<ATEPConstructorArgs> argsProvider,
                                                                       Provider<RibbonReflector> ribbonReflectorProvider) {

        return new AsyncRibbonExitPointStartInterceptor_Factory(asyncRibbonExitPointStartInterceptorMembersInjector, argsProvider, ribbonReflectorProvider);
    }
}
