/*
 * Dagger factory that supplies ApplicationMetricReporter instances. Each get() call takes the
 * current metric handler and configuration channel from their providers and constructs a new
 * reporter; create() is the static entry point that builds the factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApplicationMetricReporter_Factory implements Factory<ApplicationMetricReporter> {
    private final Provider<MetricHandler> metricServiceProvider;
    private final Provider<IConfigurationChannel> configManagerProvider;

    public ApplicationMetricReporter_Factory(Provider<MetricHandler> metricServiceProvider, Provider<IConfigurationChannel> configManagerProvider)  {
        // These null checks run only when Java assertions are enabled; otherwise a null provider
        // fails later, when get() calls it.
        assert metricServiceProvider != null;
        this.metricServiceProvider = metricServiceProvider;
        assert configManagerProvider != null;
        this.configManagerProvider = configManagerProvider;
    }

    @Override
    public ApplicationMetricReporter get() {
        return new ApplicationMetricReporter(metricServiceProvider.get(), configManagerProvider.get());
    }

    public static Factory<ApplicationMetricReporter> create(Provider<MetricHandler> metricServiceProvider, Provider<IConfigurationChannel> configManagerProvider) {
        return new ApplicationMetricReporter_Factory(metricServiceProvider, configManagerProvider);
    }
}
