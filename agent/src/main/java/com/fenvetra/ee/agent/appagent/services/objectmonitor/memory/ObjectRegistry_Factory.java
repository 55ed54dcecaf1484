/*
 * Builds ObjectRegistry instances for Dagger from nine providers, one for each ObjectRegistry
 * constructor argument. The providers are fixed when the factory is created, either directly or
 * through the static create method. Each call to get resolves all nine and passes the results to a
 * new ObjectRegistry. No instance is kept here, so every get call constructs a fresh registry.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventGenerationServiceFactory;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import java.lang.instrument.Instrumentation;

import javax.inject.Provider;

public final class ObjectRegistry_Factory implements Factory<ObjectRegistry> {
  /**
   * Providers are stored unresolved and none is called until get, so creating the factory
   * constructs no dependency.
   */
  private final Provider<IConfigurationChannel> configChannelProvider;

  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  private final Provider<IBCIEngineService> bciEngineProvider;

  private final Provider<AgentKernel> agentKernelProvider;

  private final Provider<EventGenerationServiceFactory> eventFactoryProvider;

  private final Provider<Instrumentation> instrumentationProvider;

  private final Provider<LeakManager> leakManagerProvider;

  private final Provider<ADDRegistrationChannel> channelProvider;

  private final Provider<ApplicationMetricReporter> metricReporterProvider;

  /**
   * The asserts reject null providers only when the JVM runs with assertions enabled. Otherwise a
   * null is stored, and get later throws a NullPointerException when it calls that provider.
   */
  public ObjectRegistry_Factory(Provider<IConfigurationChannel> configChannelProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<IBCIEngineService> bciEngineProvider, Provider<AgentKernel> agentKernelProvider, Provider<EventGenerationServiceFactory> eventFactoryProvider, Provider<Instrumentation> instrumentationProvider, Provider<LeakManager> leakManagerProvider, Provider<ADDRegistrationChannel> channelProvider, Provider<ApplicationMetricReporter> metricReporterProvider) {
    assert configChannelProvider != null;
    this.configChannelProvider = configChannelProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
    assert agentKernelProvider != null;
    this.agentKernelProvider = agentKernelProvider;
    assert eventFactoryProvider != null;
    this.eventFactoryProvider = eventFactoryProvider;
    assert instrumentationProvider != null;
    this.instrumentationProvider = instrumentationProvider;
    assert leakManagerProvider != null;
    this.leakManagerProvider = leakManagerProvider;
    assert channelProvider != null;
    this.channelProvider = channelProvider;
    assert metricReporterProvider != null;
    this.metricReporterProvider = metricReporterProvider;
  }

  /**
   * Resolves each provider once per call, in the order of ObjectRegistry's constructor parameters,
   * and constructs a new registry from the results. If any provider throws, no registry is built
   * and the exception propagates.
   */
  @Override public ObjectRegistry get() {
    return new ObjectRegistry(configChannelProvider.get(), schedulerManagerProvider.get(), bciEngineProvider.get(), agentKernelProvider.get(), eventFactoryProvider.get(), instrumentationProvider.get(), leakManagerProvider.get(), channelProvider.get(), metricReporterProvider.get());
  }

  /**
   * Static entry point equivalent to the constructor; it returns the factory typed as Factory, so
   * callers depend only on that interface.
   */
  public static Factory<ObjectRegistry> create(Provider<IConfigurationChannel> configChannelProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<IBCIEngineService> bciEngineProvider, Provider<AgentKernel> agentKernelProvider, Provider<EventGenerationServiceFactory> eventFactoryProvider, Provider<Instrumentation> instrumentationProvider, Provider<LeakManager> leakManagerProvider, Provider<ADDRegistrationChannel> channelProvider, Provider<ApplicationMetricReporter> metricReporterProvider) {  
    return new ObjectRegistry_Factory(configChannelProvider, schedulerManagerProvider, bciEngineProvider, agentKernelProvider, eventFactoryProvider, instrumentationProvider, leakManagerProvider, channelProvider, metricReporterProvider);
  }
}
