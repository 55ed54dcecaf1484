/*
 * Dagger Factory for IMBeanRegistrationManager. Each get fetches a JMXServiceConfig and an
 * IAgentSchedulerManager from their Providers and returns what
 * LifeCycleManager.getMBeanRegistrationManager builds from them.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.jmxservice.IMBeanRegistrationManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LifeCycleManager_GetMBeanRegistrationManagerFactory implements Factory<IMBeanRegistrationManager> {
  private final LifeCycleManager module;

  private final Provider<JMXServiceConfig> jmxServiceConfigProvider;

  private final Provider<IAgentSchedulerManager> agentSchedulerManagerProvider;

  public LifeCycleManager_GetMBeanRegistrationManagerFactory(
      LifeCycleManager module,
      Provider<JMXServiceConfig> jmxServiceConfigProvider,
      Provider<IAgentSchedulerManager> agentSchedulerManagerProvider) {  
    // The argument checks use assert, so with assertions off a null Provider is stored and fails
    // only when get calls it.
    assert module != null;
    this.module = module;
    assert jmxServiceConfigProvider != null;
    this.jmxServiceConfigProvider = jmxServiceConfigProvider;
    assert agentSchedulerManagerProvider != null;
    this.agentSchedulerManagerProvider = agentSchedulerManagerProvider;
  }

  @Override
  public IMBeanRegistrationManager get() {
    // Both Providers are called on every get, the config first and then the scheduler, because
    // Java evaluates arguments left to right. A null result throws NullPointerException with this
    // message.
    return Preconditions.checkNotNull(
        module.getMBeanRegistrationManager(jmxServiceConfigProvider.get(), agentSchedulerManagerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point equal to calling the constructor with the same three arguments.
   */
  public static Factory<IMBeanRegistrationManager> create(
      LifeCycleManager module,
      Provider<JMXServiceConfig> jmxServiceConfigProvider,
      Provider<IAgentSchedulerManager> agentSchedulerManagerProvider) {  
    return new LifeCycleManager_GetMBeanRegistrationManagerFactory(module, jmxServiceConfigProvider, agentSchedulerManagerProvider);
  }
}
