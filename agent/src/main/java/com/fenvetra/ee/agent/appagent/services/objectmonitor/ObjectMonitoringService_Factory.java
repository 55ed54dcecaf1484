/*
 * Dagger factory for ObjectMonitoringService. It holds one Provider per constructor argument plus
 * a MembersInjector. Each get call draws a value from every provider, builds a new service with
 * them, then has the injector fill the service's injected members before returning it. Nothing is
 * cached here, so whether repeated calls share collaborators depends only on the providers' own
 * scoping. The null checks in the constructor are assertions and run only when assertions are
 * enabled.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.LeakManager;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountingManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Builds the object monitoring service from its providers, then applies members injection.
 */
public final class ObjectMonitoringService_Factory implements Factory<ObjectMonitoringService> {
  /**
   * Members injection runs after the constructor, so the service's constructor cannot use members
   * filled in this way.
   */
  private final MembersInjector<ObjectMonitoringService> objectMonitoringServiceMembersInjector;
  private final Provider<LeakManager> leakManagerProvider;
  private final Provider<ObjectRegistry> objectRegistryProvider;
  private final Provider<IBCIEngineService> bciEngineProvider;
  private final Provider<InstanceCountingManager> instanceCountingManagerProvider;
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
  private final Provider<IAgentInstallManager> installManagerProvider;

  public ObjectMonitoringService_Factory(MembersInjector<ObjectMonitoringService> objectMonitoringServiceMembersInjector,
      Provider<LeakManager> leakManagerProvider,
      Provider<ObjectRegistry> objectRegistryProvider,
      Provider<IBCIEngineService> bciEngineProvider,
      Provider<InstanceCountingManager> instanceCountingManagerProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<IAgentInstallManager> installManagerProvider) {
    // With assertions disabled a null provider is accepted here and fails only later, when get
    // dereferences it.
    assert objectMonitoringServiceMembersInjector != null;
    this.objectMonitoringServiceMembersInjector = objectMonitoringServiceMembersInjector;
    assert leakManagerProvider != null;
    this.leakManagerProvider = leakManagerProvider;
    assert objectRegistryProvider != null;
    this.objectRegistryProvider = objectRegistryProvider;
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
    assert instanceCountingManagerProvider != null;
    this.instanceCountingManagerProvider = instanceCountingManagerProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert installManagerProvider != null;
    this.installManagerProvider = installManagerProvider;
  }

  @Override
  public ObjectMonitoringService get() {
    // The provider values are passed in the order of the service constructor's parameters, so
    // adding or reordering a constructor argument requires the same change here and in the fields.
    return MembersInjectors.injectMembers(objectMonitoringServiceMembersInjector, new ObjectMonitoringService(leakManagerProvider.get(), objectRegistryProvider.get(), bciEngineProvider.get(), instanceCountingManagerProvider.get(), schedulerManagerProvider.get(), installManagerProvider.get()));
  }

  /**
   * Static entry point that simply forwards every argument to the constructor.
   */
  public static Factory<ObjectMonitoringService> create(MembersInjector<ObjectMonitoringService> objectMonitoringServiceMembersInjector,
      Provider<LeakManager> leakManagerProvider,
      Provider<ObjectRegistry> objectRegistryProvider,
      Provider<IBCIEngineService> bciEngineProvider,
      Provider<InstanceCountingManager> instanceCountingManagerProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<IAgentInstallManager> installManagerProvider) {
    return new ObjectMonitoringService_Factory(objectMonitoringServiceMembersInjector, leakManagerProvider, objectRegistryProvider, bciEngineProvider, instanceCountingManagerProvider, schedulerManagerProvider, installManagerProvider);
  }
}
