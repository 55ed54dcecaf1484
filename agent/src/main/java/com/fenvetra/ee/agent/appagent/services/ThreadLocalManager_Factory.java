/*
 * Builds a ThreadLocalManager from two javax.inject providers, asking each provider for its
 * dependency on every get() call and passing both to the constructor. create is a static shortcut
 * for the constructor. Neither get() nor create keeps the result, so holding on to one manager is
 * left to the caller.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTContextFactory;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for {@link ThreadLocalManager}.
 */
public final class ThreadLocalManager_Factory implements Factory<ThreadLocalManager> {

    /**
     * The btContextFactoryProvider.
     */
    private final Provider<BTContextFactory> btContextFactoryProvider;

    /**
     * The schedulerManagerProvider.
     */
    private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

    /**
     * Instantiates a new ThreadLocalManager_Factory.
     *
     * @param btContextFactoryProvider the btContextFactoryProvider
     * @param schedulerManagerProvider the schedulerManagerProvider
     */
    public ThreadLocalManager_Factory(Provider<BTContextFactory> btContextFactoryProvider,
                                      Provider<IAgentSchedulerManager> schedulerManagerProvider) {
        // Java checks these asserts only when assertions are enabled; otherwise a null provider is
        // stored and fails with a NullPointerException in get().
        assert btContextFactoryProvider != null;
        this.btContextFactoryProvider = btContextFactoryProvider;
        assert schedulerManagerProvider != null;
        this.schedulerManagerProvider = schedulerManagerProvider;
    }

    /* (non-Javadoc)
     * @see javax.inject.Provider#get()
     */
    @Override
    public ThreadLocalManager get() {
        // Each call makes a new manager with its own empty context map; the providers are asked
        // again every time.
        return new ThreadLocalManager(
                btContextFactoryProvider.get(),
                schedulerManagerProvider.get());
    }

    /**
     * Creates a new factory.
     *
     * @param btContextFactoryProvider the btContextFactoryProvider
     * @param schedulerManagerProvider the schedulerManagerProvider
     * @return the factory
     */
    public static Factory<ThreadLocalManager> create(Provider<BTContextFactory> btContextFactoryProvider,
                                                     Provider<IAgentSchedulerManager> schedulerManagerProvider) {
        return new ThreadLocalManager_Factory(btContextFactoryProvider, schedulerManagerProvider);
    }
}
