/*
 * Builds JVMMetricReporter from eight injected Providers, including one for the service properties
 * map. The static create method only collects the providers, and each get call resolves them all
 * and runs the reporter constructor. That constructor schedules a periodic update right away, so
 * every get call starts another scheduled task.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.jvm;

import com.fenvetra.ee.agent.appagent.kernel.config.IAgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.management.cpu.CPUUsageProvider;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryUsageProvider;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import java.util.Map;

import javax.inject.Provider;

public final class JVMMetricReporter_Factory implements Factory<JVMMetricReporter> {
	private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
	private final Provider<IConfigurationChannel> configChannelProvider;
	private final Provider<IMetricHandler> metricServiceProvider;
	/**
	 * Supplies the map that the reporter passes to MemoryMetricGenerator.
	 */
	private final Provider<Map<String, String>> servicePropertiesProvider;
	private final Provider<JMXServiceConfig> jmxServiceConfigProvider;
	private final Provider<IMemoryUsageProvider> memoryUsageProvider;
	private final Provider<IAgentDisableManager> agentDisableManagerProvider;
	private final Provider<CPUUsageProvider> cpuUsageProvider;

	public JVMMetricReporter_Factory(Provider<IAgentSchedulerManager> schedulerManagerProvider,
			Provider<IConfigurationChannel> configChannelProvider,
			Provider<IMetricHandler> metricServiceProvider,
			Provider<Map<String, String>> servicePropertiesProvider,
			Provider<JMXServiceConfig> jmxServiceConfigProvider,
			Provider<IMemoryUsageProvider> memoryUsageProvider,
			Provider<IAgentDisableManager> agentDisableManagerProvider,
			Provider<CPUUsageProvider> cpuUsageProvider) {
		// Checked only when assertions are enabled; with them off, a null provider fails at its
		// first get.
		assert schedulerManagerProvider != null;
		this.schedulerManagerProvider = schedulerManagerProvider;
		assert configChannelProvider != null;
		this.configChannelProvider = configChannelProvider;
		assert metricServiceProvider != null;
		this.metricServiceProvider = metricServiceProvider;
		assert servicePropertiesProvider != null;
		this.servicePropertiesProvider = servicePropertiesProvider;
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
     * Resolves the providers in the reporter constructor's parameter order: scheduler manager,
     * configuration channel, metric handler, properties, JMX configuration, memory provider,
     * disable manager, CPU provider. Changing this order must be matched in the constructor.
     */
    @Override
	public JVMMetricReporter get() {
		return new JVMMetricReporter(
				schedulerManagerProvider.get(),
				configChannelProvider.get(),
				metricServiceProvider.get(),
				servicePropertiesProvider.get(),
				jmxServiceConfigProvider.get(),
				memoryUsageProvider.get(),
				agentDisableManagerProvider.get(),
				cpuUsageProvider.get());
	}

	/**
	 * Only wraps the providers; nothing is resolved until get is called.
	 */
	public static Factory<JVMMetricReporter> create(Provider<IAgentSchedulerManager> schedulerManagerProvider,
			Provider<IConfigurationChannel> configChannelProvider,
			Provider<IMetricHandler> metricServiceProvider,
			Provider<Map<String, String>> servicePropertiesProvider,
			Provider<JMXServiceConfig> jmxServiceConfigProvider,
			Provider<IMemoryUsageProvider> memoryUsageProvider,
			Provider<IAgentDisableManager> agentDisableManagerProvider,
			Provider<CPUUsageProvider> cpuUsageProvider) {
		return new JVMMetricReporter_Factory(schedulerManagerProvider, configChannelProvider,
				metricServiceProvider, servicePropertiesProvider,
				jmxServiceConfigProvider, memoryUsageProvider,
				agentDisableManagerProvider, cpuUsageProvider);
	}

}
