/*
 * Holds the dependencies that JVMMetricReporter needs and builds a new reporter for each set of
 * service properties passed to create. Every reporter it returns has already scheduled its own
 * periodic update, so callers own it and must call shutdown on it.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.jvm;

import com.fenvetra.ee.agent.appagent.kernel.config.IAgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.management.cpu.CPUUsageProvider;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryUsageProvider;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JVMMetricReporterFactory {
	/**
	 * Stored as MetricHandler but passed to the reporter's IMetricHandler parameter.
	 */
	private final MetricHandler metricService;
	private final IAgentSchedulerManager metricScheduler;
	private final IConfigurationChannel configChannel;
	private final JMXServiceConfig jmxServiceConfig;
	private final CPUUsageProvider cpuUsageProvider;
	private final IMemoryUsageProvider memoryUsageProvider;
	private final IAgentDisableManager agentDisableManager;

	@Inject
	public JVMMetricReporterFactory(MetricHandler metricService, IAgentSchedulerManager metricScheduler,
									IConfigurationChannel configChannel, JMXServiceConfig jmxServiceConfig,
									IMemoryUsageProvider memoryUsageProvider,
									IAgentDisableManager agentDisableManager,
									CPUUsageProvider cpuUsageProvider) {
		this.metricService = metricService;
		this.metricScheduler = metricScheduler;
		this.configChannel = configChannel;
		this.jmxServiceConfig = jmxServiceConfig;
		this.memoryUsageProvider = memoryUsageProvider;
		this.agentDisableManager = agentDisableManager;
		this.cpuUsageProvider = cpuUsageProvider;
	}

	/**
	 * The arguments are reordered to match the reporter constructor: scheduler manager, then
	 * configuration channel, then metric handler.
	 */
	public JVMMetricReporter create(Map<String, String> serviceProperties) {
		return new JVMMetricReporter(metricScheduler, configChannel, metricService, serviceProperties, jmxServiceConfig, memoryUsageProvider, agentDisableManager, cpuUsageProvider);
	}
}
