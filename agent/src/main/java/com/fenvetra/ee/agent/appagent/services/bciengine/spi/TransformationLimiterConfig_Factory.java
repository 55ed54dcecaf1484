/*
 * Creates TransformationLimiterConfig objects for dependency injection, asking the held
 * IConfigManager provider for a manager on every get call. Each get therefore runs the constructor
 * again, which registers the new object as a listener and reapplies the configured limit.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TransformationLimiterConfig_Factory implements Factory<TransformationLimiterConfig> {
    private final Provider<IConfigManager> configManagerProvider;

    public TransformationLimiterConfig_Factory(Provider<IConfigManager> configManagerProvider) {
        // An assert, so this null check runs only when assertions are enabled.
        assert configManagerProvider != null;
        this.configManagerProvider = configManagerProvider;
    }

    @Override
    public TransformationLimiterConfig get() {
        return new TransformationLimiterConfig(configManagerProvider.get());
    }

    public static Factory<TransformationLimiterConfig> create(Provider<IConfigManager> configManagerProvider) {
        return new TransformationLimiterConfig_Factory(configManagerProvider);
    }

}
