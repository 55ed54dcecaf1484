/*
 * Dagger factory that builds a new TraceContextConfiguration on every get() call, taking the
 * config manager from its provider at that moment; keeping a single instance is up to the
 * component that uses it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TraceContextConfiguration_Factory implements Factory<TraceContextConfiguration> {
    private final Provider<IConfigManager> configManagerProvider;

    public TraceContextConfiguration_Factory(final Provider<IConfigManager> configManagerProvider) {
        // The assert is checked only when assertions are enabled in the JVM.
        assert configManagerProvider != null;
        this.configManagerProvider = configManagerProvider;
    }

    @Override
    public TraceContextConfiguration get() {
        return new TraceContextConfiguration(configManagerProvider.get());
    }

    /**
     * Static entry point that does the same as calling the constructor.
     */
    public static Factory<TraceContextConfiguration> create(final Provider<IConfigManager> configManagerProvider) {
        return new TraceContextConfiguration_Factory(configManagerProvider);
    }
}
