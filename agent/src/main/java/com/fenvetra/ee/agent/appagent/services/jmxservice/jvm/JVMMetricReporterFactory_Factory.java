/*
 * Builds JVMMetricReporterFactory from seven injected Providers, one for each constructor
 * argument. The static create method wraps the providers in a new instance of this class. Each get
 * call asks every provider for a value and passes the results, in the order the constructor
 * expects, to a new JVMMetricReporterFactory.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.jvm;

import com.fenvetra.ee.agent.appagent.kernel.config.IAgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.management.cpu.CPUUsageProvider;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryUsageProvider;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JVMMetricReporterFactory_Factory implements Factory<JVMMetricReporterFactory> {

	private final Provider<MetricHandler> metricServiceProvider;
	private final Provider<IAgentSchedulerManager> metricSchedulerProvider;
	private final Provider<IConfigurationChannel> configChannelProvider;
	private final Provider<JMXServiceConfig> jmxServiceConfigProvider;
	private final Provider<IMemoryUsageProvider> memoryUsageProvider;
	private final Provider<IAgentDisableManager> agentDisableManagerProvider;
	private final Provider<CPUUsageProvider> cpuUsageProvider;

	public JVMMetricReporterFactory_Factory(Provider<MetricHandler> metricServiceProvider,
			Provider<IAgentSchedulerManager> metricSchedulerProvider,
			Provider<IConfigurationChannel> configChannelProvider,
			Provider<JMXServiceConfig> jmxServiceConfigProvider,
			Provider<IMemoryUsageProvider> memoryUsageProvider,
			Provider<IAgentDisableManager> agentDisableManagerProvider,
			Provider<CPUUsageProvider> cpuUsageProvider)  {

		// These null checks run only when assertions are enabled, so a null provider would
		// otherwise surface later as a NullPointerException inside get.
		assert metricServiceProvider != null;
		this.metricServiceProvider = metricServiceProvider;
		assert metricSchedulerProvider != null;
		this.metricSchedulerProvider = metricSchedulerProvider;
		assert configChannelProvider != null;
		this.configChannelProvider = configChannelProvider;
		assert jmxServiceConfigProvider != null;
		this.jmxServiceConfigProvider = jmxServiceConfigProvider;
		assert memoryUsageProvider != null;
		this.memoryUsageProvider = memoryUsageProvider;
		assert agentDisableManagerProvider != null;
		this.agentDisableManagerProvider = agentDisableManagerProvider;
		assert cpuUsageProvider != null;
		this.cpuUsageProvider = cpuUsageProvider;

	}

    /**
     * A new JVMMetricReporterFactory is built on every call, and whether the dependencies are
     * shared between calls depends on each Provider's own scope.
     */
    @Override
	public JVMMetricReporterFactory get() {

		return new JVMMetricReporterFactory(
				metricServiceProvider.get(),
				metricSchedulerProvider.get(),
				configChannelProvider.get(),
                jmxServiceConfigProvider.get(),
				memoryUsageProvider.get(),
				agentDisableManagerProvider.get(),
				cpuUsageProvider.get());
	}

	/**
	 * Takes the providers in the same order as the constructor and does no work apart from
	 * building the instance.
	 */
	public static Factory<JVMMetricReporterFactory> create(
			Provider<MetricHandler> metricServiceProvider,
			Provider<IAgentSchedulerManager> metricSchedulerProvider,
			Provider<IConfigurationChannel> configChannelProvider,
			Provider<JMXServiceConfig> jmxServiceConfigProvider,
			Provider<IMemoryUsageProvider> memoryUsageProvider,
			Provider<IAgentDisableManager> agentDisableManagerProvider,
			Provider<CPUUsageProvider> cpuUsageProvider) {
		return new JVMMetricReporterFactory_Factory(
				metricServiceProvider, metricSchedulerProvider,
				configChannelProvider, jmxServiceConfigProvider,
				memoryUsageProvider, agentDisableManagerProvider, cpuUsageProvider);
	}
}
