/*
 * Keeps seven providers, one for each ServerMBeanManager constructor argument, and on get asks
 * each for its value to build a manager: scheduler manager, metric handler, server reporter,
 * metric repository, configuration channel, JMX service config and domains finder. None of them is
 * resolved when the factory is built, so the dependencies are only looked up when the manager is
 * actually requested.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.BaseMBeanServerReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JMXDomainsFinder;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a ServerMBeanManager from its providers; the component wraps it in a double check since
 * the manager is a singleton.
 */
public final class ServerMBeanManager_Factory implements Factory<ServerMBeanManager> {
  /**
   * Each field matches one constructor parameter of the manager, and get reads them in the same
   * order.
   */
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
  private final Provider<MetricHandler> metricHandlerProvider;
  private final Provider<BaseMBeanServerReporter> serverReporterProvider;
  private final Provider<JMXMetricRepository> jmxMetricRepositoryProvider;
  private final Provider<IConfigurationChannel> configurationChannelProvider;
  private final Provider<JMXServiceConfig> jmxServiceConfigProvider;
  private final Provider<JMXDomainsFinder> jmxDomainsFinderProvider;

  /**
   * Only stores the providers; nothing is created here, so building this factory never touches the
   * scheduler, the MBean server or the configuration channel.
   */
  public ServerMBeanManager_Factory(Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<MetricHandler> metricHandlerProvider,
      Provider<BaseMBeanServerReporter> serverReporterProvider,
      Provider<JMXMetricRepository> jmxMetricRepositoryProvider,
      Provider<IConfigurationChannel> configurationChannelProvider,
      Provider<JMXServiceConfig> jmxServiceConfigProvider,
      Provider<JMXDomainsFinder> jmxDomainsFinderProvider) {
    // With assertions disabled these checks do nothing, and a null provider shows up only as a
    // NullPointerException in get.
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert metricHandlerProvider != null;
    this.metricHandlerProvider = metricHandlerProvider;
    assert serverReporterProvider != null;
    this.serverReporterProvider = serverReporterProvider;
    assert jmxMetricRepositoryProvider != null;
    this.jmxMetricRepositoryProvider = jmxMetricRepositoryProvider;
    assert configurationChannelProvider != null;
    this.configurationChannelProvider = configurationChannelProvider;
    assert jmxServiceConfigProvider != null;
    this.jmxServiceConfigProvider = jmxServiceConfigProvider;
    assert jmxDomainsFinderProvider != null;
    this.jmxDomainsFinderProvider = jmxDomainsFinderProvider;
  }

  @Override
  public ServerMBeanManager get() {
    // Builds a new manager on every call; argument order must match the manager's constructor,
    // since the scheduler, handler and reporter parameters differ in type but a reordering of
    // same-typed parameters would not be caught by the compiler.
    return new ServerMBeanManager(schedulerManagerProvider.get(), metricHandlerProvider.get(),
        serverReporterProvider.get(), jmxMetricRepositoryProvider.get(),
        configurationChannelProvider.get(), jmxServiceConfigProvider.get(),
        jmxDomainsFinderProvider.get());
  }

  /**
   * Static entry point for the generated component; it only wraps the same seven providers in a
   * new factory.
   */
  public static Factory<ServerMBeanManager> create(
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<MetricHandler> metricHandlerProvider,
      Provider<BaseMBeanServerReporter> serverReporterProvider,
      Provider<JMXMetricRepository> jmxMetricRepositoryProvider,
      Provider<IConfigurationChannel> configurationChannelProvider,
      Provider<JMXServiceConfig> jmxServiceConfigProvider,
      Provider<JMXDomainsFinder> jmxDomainsFinderProvider) {
    return new ServerMBeanManager_Factory(schedulerManagerProvider, metricHandlerProvider,
        serverReporterProvider, jmxMetricRepositoryProvider, configurationChannelProvider,
        jmxServiceConfigProvider, jmxDomainsFinderProvider);
  }
}
