/*
 * Builds InstanceCountingManager objects from four providers, one for each constructor argument.
 * The constructor keeps the providers, get pulls one value from each in constructor order, and
 * create is a static way to wrap a given set of providers.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectRegistry;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InstanceCountingManager_Factory implements Factory<InstanceCountingManager> {
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  private final Provider<ObjectRegistry> objRegistryProvider;

  private final Provider<InstanceCounterFactory> instanceCounterFactoryProvider;

  private final Provider<InstanceCountingManagerHelper> instanceCountingManagerHelperProvider;

  public InstanceCountingManager_Factory(Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<ObjectRegistry> objRegistryProvider,
      Provider<InstanceCounterFactory> instanceCounterFactoryProvider,
      Provider<InstanceCountingManagerHelper> instanceCountingManagerHelperProvider) {
    // These asserts check only when assertions are on; otherwise a null provider is stored and
    // fails only when get calls it.
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert objRegistryProvider != null;
    this.objRegistryProvider = objRegistryProvider;
    assert instanceCounterFactoryProvider != null;
    this.instanceCounterFactoryProvider = instanceCounterFactoryProvider;
    assert instanceCountingManagerHelperProvider != null;
    this.instanceCountingManagerHelperProvider = instanceCountingManagerHelperProvider;
  }

  @Override
  public InstanceCountingManager get() {
    // Each call asks every provider again and constructs a new manager, so any reuse of one
    // instance has to happen outside this class.
    return new InstanceCountingManager(
        schedulerManagerProvider.get(),
        objRegistryProvider.get(),
        instanceCounterFactoryProvider.get(),
        instanceCountingManagerHelperProvider.get());
  }

  /**
   * Equivalent to calling the constructor, returned as a Factory.
   */
  public static Factory<InstanceCountingManager> create(
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<ObjectRegistry> objRegistryProvider,
      Provider<InstanceCounterFactory> instanceCounterFactoryProvider,
      Provider<InstanceCountingManagerHelper> instanceCountingManagerHelperProvider) {
    return new InstanceCountingManager_Factory(
        schedulerManagerProvider, objRegistryProvider, instanceCounterFactoryProvider, instanceCountingManagerHelperProvider);
  }
}
