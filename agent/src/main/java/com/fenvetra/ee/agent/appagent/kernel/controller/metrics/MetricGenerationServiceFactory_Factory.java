/*
 * Implements Dagger's Factory for MetricGenerationServiceFactory. It keeps one Provider per
 * constructor dependency and, in get, takes a value from each provider and passes them to the
 * constructor. Each call to get builds a new instance; this class alone does not reuse earlier
 * ones.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller.metrics;

import com.fenvetra.ee.agent.appagent.kernel.config.IAgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventGenerationServiceFactory;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MetricGenerationServiceFactory_Factory implements Factory<MetricGenerationServiceFactory> {
  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<EventGenerationServiceFactory> eventGenerationServiceFactoryProvider;

  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  private final Provider<IAgentDisableManager> agentDisableManagerProvider;

  private final Provider<IAgentDelegate> agentDelegateProvider;

  public MetricGenerationServiceFactory_Factory(
      Provider<IConfigManager> configManagerProvider,
      Provider<EventGenerationServiceFactory> eventGenerationServiceFactoryProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<IAgentDisableManager> agentDisableManagerProvider,
      Provider<IAgentDelegate> agentDelegateProvider) {  
    // These asserts run only when assertions are enabled; otherwise a null provider is stored and
    // fails later, in get.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert eventGenerationServiceFactoryProvider != null;
    this.eventGenerationServiceFactoryProvider = eventGenerationServiceFactoryProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert agentDisableManagerProvider != null;
    this.agentDisableManagerProvider = agentDisableManagerProvider;
    assert agentDelegateProvider != null;
    this.agentDelegateProvider = agentDelegateProvider;
  }

  /**
   * Providers are read on every call, in the constructor's parameter order, so each instance
   * receives whatever the providers supply at that moment.
   */
  @Override  public MetricGenerationServiceFactory get() {  
    return new MetricGenerationServiceFactory(
        configManagerProvider.get(), 
        eventGenerationServiceFactoryProvider.get(), 
        schedulerManagerProvider.get(), 
        agentDisableManagerProvider.get(), 
        agentDelegateProvider.get());
  }

  /**
   * Static entry point that wraps the five providers in a new factory; it behaves the same as
   * calling the constructor.
   */
  public static Factory<MetricGenerationServiceFactory> create(
      Provider<IConfigManager> configManagerProvider,
      Provider<EventGenerationServiceFactory> eventGenerationServiceFactoryProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<IAgentDisableManager> agentDisableManagerProvider,
      Provider<IAgentDelegate> agentDelegateProvider) {  
    return new MetricGenerationServiceFactory_Factory(
        configManagerProvider, 
        eventGenerationServiceFactoryProvider, 
        schedulerManagerProvider, 
        agentDisableManagerProvider, 
        agentDelegateProvider);
  }
}
