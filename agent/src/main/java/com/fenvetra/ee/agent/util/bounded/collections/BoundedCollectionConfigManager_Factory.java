/*
 * Dagger factory that builds a new BoundedCollectionConfigManager on each get, taking the config
 * manager and scheduler manager from their providers at that moment.
 */
package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a BoundedCollectionConfigManager from the config manager and scheduler providers.
 */
public final class BoundedCollectionConfigManager_Factory implements Factory<BoundedCollectionConfigManager>
{
    private final Provider<IConfigManager> configManagerProvider;
    private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

    public BoundedCollectionConfigManager_Factory(Provider<IConfigManager> configManagerProvider,
                                                  Provider<IAgentSchedulerManager> schedulerManagerProvider)
    {
        // These asserts reject null providers only when assertions are enabled; otherwise a null
        // provider fails later, inside get.
        assert configManagerProvider != null;
        this.configManagerProvider = configManagerProvider;
        assert schedulerManagerProvider != null;
        this.schedulerManagerProvider = schedulerManagerProvider;
    }

    @Override
    public BoundedCollectionConfigManager get()
    {
        // Nothing is cached here, and each built instance registers itself as a property listener
        // in its constructor.
        return new BoundedCollectionConfigManager(configManagerProvider.get(), schedulerManagerProvider.get());
    }

    /**
     * Static entry point that does the same as calling the constructor.
     */
    public static Factory<BoundedCollectionConfigManager> create(Provider<IConfigManager> configManagerProvider,
                                                                 Provider<IAgentSchedulerManager> schedulerManagerProvider)
    {
        return new BoundedCollectionConfigManager_Factory(configManagerProvider, schedulerManagerProvider);
    }
}
