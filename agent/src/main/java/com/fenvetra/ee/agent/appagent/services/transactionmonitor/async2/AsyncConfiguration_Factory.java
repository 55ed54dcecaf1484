/*
 * Dagger-style factory that builds a new AsyncConfiguration on each get(), fetching the
 * IConfigManager from its provider at call time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AsyncConfiguration_Factory implements Factory<AsyncConfiguration>{
    private final Provider<IConfigManager> configManagerProvider;

    public AsyncConfiguration_Factory(Provider<IConfigManager> configManagerProvider){
        // Checked only when JVM assertions are enabled; otherwise a null provider fails later, in
        // get().
        assert configManagerProvider != null;
        this.configManagerProvider = configManagerProvider;
    }

    @Override
    public AsyncConfiguration get() {
        // Each call makes a new instance, and each instance registers another listener with the
        // config manager.
        return new AsyncConfiguration(this.configManagerProvider.get());
    }

    public static Factory<AsyncConfiguration> create(Provider<IConfigManager> configManagerProvider){
        return new AsyncConfiguration_Factory(configManagerProvider);
    }
}
