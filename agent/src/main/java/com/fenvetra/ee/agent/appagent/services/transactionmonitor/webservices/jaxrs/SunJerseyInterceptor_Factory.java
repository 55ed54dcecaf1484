/*
 * Builds SunJerseyInterceptor instances for Dagger. Each get() call requests a value from each of
 * its four providers and passes them to the constructor. It then hands the new object to the
 * members injector, so field and method injection runs after construction. The factory holds no
 * state beyond the providers captured when it is built. create() is the static route for wiring it
 * from a component's providers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SunJerseyInterceptor_Factory implements
        Factory<SunJerseyInterceptor> {
    /**
     * Applied to each new interceptor only after its constructor has returned, so injected members
     * are not yet set while the constructor runs.
     */
    private final MembersInjector<SunJerseyInterceptor> sunJerseyInterceptorMembersInjector;
    private final Provider<ATEPConstructorArgs> argsProvider;
    private final Provider<JaxRsTransactionAcceptor> jaxRsTransactionAcceptorProvider;
    private final Provider<ThreadLocalManager> threadLocalManagerProvider;
    private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

    public SunJerseyInterceptor_Factory(
            MembersInjector<SunJerseyInterceptor> sunJerseyInterceptorMembersInjector,
            Provider<ATEPConstructorArgs> argsProvider,
            Provider<JaxRsTransactionAcceptor> jaxRsTransactionAcceptorProvider,
            Provider<ThreadLocalManager> threadLocalManagerProvider,
            Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
        // None of the arguments may be null, but these asserts check that only when the JVM runs
        // with assertions enabled.
        assert sunJerseyInterceptorMembersInjector != null;
        this.sunJerseyInterceptorMembersInjector = sunJerseyInterceptorMembersInjector;
        assert argsProvider != null;
        this.argsProvider = argsProvider;
        assert jaxRsTransactionAcceptorProvider != null;
        this.jaxRsTransactionAcceptorProvider = jaxRsTransactionAcceptorProvider;
        assert threadLocalManagerProvider != null;
        this.threadLocalManagerProvider = threadLocalManagerProvider;
        assert traceContextConfigurationProvider != null;
        this.traceContextConfigurationProvider = traceContextConfigurationProvider;
    }

    @Override
    public SunJerseyInterceptor get() {
        // Provider values are requested in constructor-argument order, once per call, so any
        // sharing or scoping is decided by the providers. injectMembers returns the same instance
        // it populated.
        return MembersInjectors.injectMembers(
                sunJerseyInterceptorMembersInjector,
                new SunJerseyInterceptor(argsProvider.get(),
                        jaxRsTransactionAcceptorProvider.get(),
                        threadLocalManagerProvider.get(),
                        traceContextConfigurationProvider.get()));
    }

    public static Factory<SunJerseyInterceptor> create(
            MembersInjector<SunJerseyInterceptor> sunJerseyInterceptorMembersInjector,
            Provider<ATEPConstructorArgs> argsProvider,
            Provider<JaxRsTransactionAcceptor> jaxRsTransactionAcceptorProvider,
            Provider<ThreadLocalManager> threadLocalManagerProvider,
            Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
        return new SunJerseyInterceptor_Factory(
                sunJerseyInterceptorMembersInjector, argsProvider,
                jaxRsTransactionAcceptorProvider, threadLocalManagerProvider,
                traceContextConfigurationProvider);
    }
}
