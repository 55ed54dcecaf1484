/*
 * Dagger-style factory that builds a new AsyncPayloadContextMap on each get(). It resolves the
 * AsyncTransactionUtil and HeapOptimisationConfiguration providers at call time, in
 * constructor-argument order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeapOptimisationConfiguration;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AsyncPayloadContextMap_Factory implements Factory<AsyncPayloadContextMap> {
    private final Provider<AsyncTransactionUtil> transactionUtilProvider;
    private final Provider<HeapOptimisationConfiguration> heapOptimisationConfigurationProvider;

    public AsyncPayloadContextMap_Factory(Provider<AsyncTransactionUtil> transactionUtilProvider,
                                          Provider<HeapOptimisationConfiguration> heapOptimisationConfigurationProvider){
        // Both asserts run only when JVM assertions are enabled; a null provider otherwise
        // surfaces as an exception in get().
        assert transactionUtilProvider != null;
        this.transactionUtilProvider = transactionUtilProvider;

        assert heapOptimisationConfigurationProvider != null;
        this.heapOptimisationConfigurationProvider = heapOptimisationConfigurationProvider;
    }

    @Override
    public AsyncPayloadContextMap get() {
        // Each call builds a separate map and registers one more heap observer, so the entries are
        // shared only if callers reuse one instance.
        return new AsyncPayloadContextMap(this.transactionUtilProvider.get(), this.heapOptimisationConfigurationProvider.get());
    }

    public static Factory<AsyncPayloadContextMap> create(Provider<AsyncTransactionUtil> transactionUtilProvider,
                                                         Provider<HeapOptimisationConfiguration> heapOptimisationConfigurationProvider){
        // Static entry point that just wraps the constructor.
        return new AsyncPayloadContextMap_Factory(transactionUtilProvider, heapOptimisationConfigurationProvider);
    }
}
