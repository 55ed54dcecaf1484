/*
 * A dependency-injection factory that builds a DebugInterceptor from an IBCIEngineService provider
 * and then applies the members injector to the new instance. Each get call asks the provider for a
 * service and creates a new interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DebugInterceptor_Factory implements Factory<DebugInterceptor> {

    private final MembersInjector<DebugInterceptor> debugInterceptorMembersInjector;
    private final Provider<IBCIEngineService> ibciEngineServiceProvider;

    public DebugInterceptor_Factory(MembersInjector<DebugInterceptor> debugInterceptorMembersInjector, Provider<IBCIEngineService> ibciEngineServiceProvider) {  
        // These null checks run only when Java assertions are enabled. Otherwise a null provider
        // is stored as is.
        assert debugInterceptorMembersInjector != null;
        this.debugInterceptorMembersInjector = debugInterceptorMembersInjector;
        assert ibciEngineServiceProvider != null;
        this.ibciEngineServiceProvider = ibciEngineServiceProvider;
    }

    @Override
    public DebugInterceptor get() {
        // The constructor runs first with the provided service, and only then are members injected
        // on the finished object.
        return MembersInjectors.injectMembers(debugInterceptorMembersInjector, new DebugInterceptor(ibciEngineServiceProvider.get()));
    }

    public static Factory<DebugInterceptor> create(MembersInjector<DebugInterceptor> debugInterceptorMembersInjector, Provider<IBCIEngineService> ibciEngineServiceProvider) {    
        return new DebugInterceptor_Factory(debugInterceptorMembersInjector, ibciEngineServiceProvider);
    }
}
