/*
 * Dagger factory that builds a new CrossAppMetricPropertyListener on each get call, taking the
 * config manager from the supplied provider at that moment. create is the static entry point that
 * wraps a provider in this factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CrossAppMetricPropertyListener_Factory implements Factory<CrossAppMetricPropertyListener> {

    private final Provider<IConfigManager> configManagerProvider;

    public CrossAppMetricPropertyListener_Factory(Provider<IConfigManager> configManagerProvider) {
        // This check runs only when JVM assertions are enabled.
        assert configManagerProvider != null;
        this.configManagerProvider = configManagerProvider;
    }

    @Override
    public CrossAppMetricPropertyListener get() {
        // Constructing the listener registers it with the config manager, so each get call adds
        // one more registered listener.
        return new CrossAppMetricPropertyListener(configManagerProvider.get());
    }

    // dagger integration
    public static Factory<CrossAppMetricPropertyListener> create(Provider<IConfigManager> configManagerProvider) {
        return new CrossAppMetricPropertyListener_Factory(configManagerProvider);
    }
}
