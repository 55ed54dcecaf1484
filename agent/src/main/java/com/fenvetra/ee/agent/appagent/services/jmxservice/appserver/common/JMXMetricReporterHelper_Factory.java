/*
 * Dagger factory that builds a new JMXMetricReporterHelper on each get call, taking the metric
 * handler and JMX service config from their providers at that moment.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JMXMetricReporterHelper_Factory implements Factory<JMXMetricReporterHelper> {
    private final Provider<MetricHandler> metricServiceProvider;
    private final Provider<JMXServiceConfig> jmxServiceConfigProvider;

    public JMXMetricReporterHelper_Factory(Provider<MetricHandler> metricServiceProvider,
            Provider<JMXServiceConfig> jmxServiceConfigProvider) {
        // These checks run only when assertions are enabled; otherwise a null provider surfaces as
        // a NullPointerException in get.
        assert metricServiceProvider != null;
        this.metricServiceProvider = metricServiceProvider;
        assert jmxServiceConfigProvider != null;
        this.jmxServiceConfigProvider = jmxServiceConfigProvider;
    }

    @Override
    public JMXMetricReporterHelper get() {
        return new JMXMetricReporterHelper(metricServiceProvider.get(), jmxServiceConfigProvider.get());
    }

    /**
     * Static entry point equivalent to calling the constructor directly.
     */
    public static Factory<JMXMetricReporterHelper> create(Provider<MetricHandler> metricServiceProvider,
            Provider<JMXServiceConfig> jmxServiceConfigProvider) {
        return new JMXMetricReporterHelper_Factory(metricServiceProvider, jmxServiceConfigProvider);
    }
}
