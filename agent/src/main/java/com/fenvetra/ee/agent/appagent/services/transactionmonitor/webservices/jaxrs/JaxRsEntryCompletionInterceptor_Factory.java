/*
 * Dagger Factory for JaxRsEntryCompletionInterceptor. It holds providers for the three constructor
 * dependencies plus a MembersInjector. Each get() builds a new interceptor from values fetched
 * from the providers at that moment, then runs member injection on it before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JaxRsEntryCompletionInterceptor_Factory implements Factory<JaxRsEntryCompletionInterceptor> {
    private final MembersInjector<JaxRsEntryCompletionInterceptor> jaxRsEntryCompletionInterceptorMembersInjector;
    private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;
    private final Provider<AsyncTransactionUtil> transactionUtilProvider;
    private final Provider<ThreadLocalManager> threadLocalManagerProvider;

    public JaxRsEntryCompletionInterceptor_Factory(MembersInjector<JaxRsEntryCompletionInterceptor> jaxRsEntryCompletionInterceptorMembersInjector, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<AsyncTransactionUtil> transactionUtilProvider, Provider<ThreadLocalManager> threadLocalManagerProvider) {  
        // These checks reject null arguments only when the JVM runs with assertions enabled;
        // otherwise a null is stored and fails later, when get() dereferences it.
        assert jaxRsEntryCompletionInterceptorMembersInjector != null;
        this.jaxRsEntryCompletionInterceptorMembersInjector = jaxRsEntryCompletionInterceptorMembersInjector;
        assert asyncPayloadContextMapProvider != null;
        this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
        assert transactionUtilProvider != null;
        this.transactionUtilProvider = transactionUtilProvider;
        assert threadLocalManagerProvider != null;
        this.threadLocalManagerProvider = threadLocalManagerProvider;
    }

    @Override
    public JaxRsEntryCompletionInterceptor get() {      
        // Constructor injection runs first and member injection second, so injected fields are set
        // only after the superclass constructor has finished; the object returned by injectMembers
        // is what callers receive.
        return MembersInjectors.injectMembers(
            jaxRsEntryCompletionInterceptorMembersInjector, new JaxRsEntryCompletionInterceptor(asyncPayloadContextMapProvider.get(), transactionUtilProvider.get(), threadLocalManagerProvider.get()));
    }

    /**
     * Static entry point equal to calling the constructor, typed as Factory so callers depend only
     * on the interface.
     */
    public static Factory<JaxRsEntryCompletionInterceptor> create(MembersInjector<JaxRsEntryCompletionInterceptor> jaxRsEntryCompletionInterceptorMembersInjector, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<AsyncTransactionUtil> transactionUtilProvider, Provider<ThreadLocalManager> threadLocalManagerProvider) {   
        return new JaxRsEntryCompletionInterceptor_Factory(jaxRsEntryCompletionInterceptorMembersInjector, asyncPayloadContextMapProvider, transactionUtilProvider, threadLocalManagerProvider);
    }
}
