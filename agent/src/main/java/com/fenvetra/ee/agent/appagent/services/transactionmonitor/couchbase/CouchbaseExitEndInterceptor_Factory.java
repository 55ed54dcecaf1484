/*
 * Dagger factory for CouchbaseExitEndInterceptor. It keeps a members injector and one provider per
 * constructor argument. On each get it builds a new interceptor from the providers' current values
 * and then runs the members injector on it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class CouchbaseExitEndInterceptor_Factory implements Factory<CouchbaseExitEndInterceptor> {
    /**
     * Applied to each new instance in get, after the constructor has finished.
     */
    private final MembersInjector<CouchbaseExitEndInterceptor> couchbaseExitEndInterceptorMembersInjector;
    private final Provider<AFTEPConstructorArgs> argsProvider;
    private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
    private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
    private final Provider<CouchbaseRequestReflector> couchbaseRequestReflectorProvider;

    private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

    public CouchbaseExitEndInterceptor_Factory(
            MembersInjector<CouchbaseExitEndInterceptor> couchbaseExitEndInterceptorMembersInjector,
            Provider<AFTEPConstructorArgs> argsProvider,
            Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
            Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
            Provider<CouchbaseRequestReflector> couchbaseRequestReflectorProvider,
            Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider
    ) {
        // These asserts check for null only when the JVM runs with assertions enabled; otherwise a
        // null provider is stored and fails later in get.
        assert couchbaseExitEndInterceptorMembersInjector != null;
        this.couchbaseExitEndInterceptorMembersInjector = couchbaseExitEndInterceptorMembersInjector;
        assert argsProvider != null;
        this.argsProvider = argsProvider;
        assert asyncExitADDRegInfoRegistryProvider != null;
        this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
        assert exitADDRegistrarProvider != null;
        this.exitADDRegistrarProvider = exitADDRegistrarProvider;
        assert couchbaseRequestReflectorProvider != null;
        this.couchbaseRequestReflectorProvider = couchbaseRequestReflectorProvider;
        assert sensitiveDataScrubberProvider != null;
        this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
    }

    @Override
    public CouchbaseExitEndInterceptor get() {
        // Members are injected only after construction, so any injected fields are still unset
        // while the constructor does its delegate and registry lookups.
        return MembersInjectors.injectMembers(
                couchbaseExitEndInterceptorMembersInjector,
                new CouchbaseExitEndInterceptor(argsProvider.get(),
                        asyncExitADDRegInfoRegistryProvider.get(),
                        exitADDRegistrarProvider.get(),
                        couchbaseRequestReflectorProvider.get(),
                        sensitiveDataScrubberProvider.get())
        );
    }

    /**
     * Static entry point that wraps the constructor, adding no checks beyond the constructor's
     * asserts.
     */
    public static Factory<CouchbaseExitEndInterceptor> create(
            MembersInjector<CouchbaseExitEndInterceptor> couchbaseExitEndInterceptorMembersInjector,
            Provider<AFTEPConstructorArgs> argsProvider,
            Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
            Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
            Provider<CouchbaseRequestReflector> couchbaseRequestReflectorProvider,
            Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider
    ) {
        return new CouchbaseExitEndInterceptor_Factory(couchbaseExitEndInterceptorMembersInjector,
                argsProvider, asyncExitADDRegInfoRegistryProvider, exitADDRegistrarProvider,
                couchbaseRequestReflectorProvider, sensitiveDataScrubberProvider);
    }
}
