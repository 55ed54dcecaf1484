/*
 * Builds InstrumentationSdkPluginManager instances for dependency injection by pulling each of the
 * four constructor dependencies from its Provider on every get call. The constructor only stores
 * the providers, so nothing is resolved until get runs; create is a static shortcut to the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InstrumentationSdkPluginManager_Factory implements Factory<InstrumentationSdkPluginManager> {
  private final Provider<InstrumentationSdkPluginRuleApplier> ruleApplierProvider;
  private final Provider<InstrumentationSdkPluginJarProcessor> jarProcessorProvider;
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
  private final Provider<IAgentInstallManager> agentInstallManagerProvider;

  public InstrumentationSdkPluginManager_Factory(
      Provider<InstrumentationSdkPluginRuleApplier> ruleApplierProvider,
      Provider<InstrumentationSdkPluginJarProcessor> jarProcessorProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<IAgentInstallManager> agentInstallManagerProvider) {  
    // These null checks run only when assertions are enabled; otherwise a null provider surfaces
    // later as a NullPointerException inside get.
    assert ruleApplierProvider != null;
    this.ruleApplierProvider = ruleApplierProvider;
    assert jarProcessorProvider != null;
    this.jarProcessorProvider = jarProcessorProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert agentInstallManagerProvider != null;
    this.agentInstallManagerProvider = agentInstallManagerProvider;
  }

  @Override
  public InstrumentationSdkPluginManager get() {  
    // Each call constructs a new manager, and that constructor schedules a fixed-rate polling task
    // on the agent global scheduler, so every extra call adds another poller.
    return new InstrumentationSdkPluginManager(
        ruleApplierProvider.get(),
        jarProcessorProvider.get(),
        schedulerManagerProvider.get(),
        agentInstallManagerProvider.get());
  }

  /**
   * Only forwards the providers to the constructor, with no checks of its own.
   */
  public static Factory<InstrumentationSdkPluginManager> create(
      Provider<InstrumentationSdkPluginRuleApplier> ruleApplierProvider,
      Provider<InstrumentationSdkPluginJarProcessor> jarProcessorProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<IAgentInstallManager> agentInstallManagerProvider) {  
    return new InstrumentationSdkPluginManager_Factory(
        ruleApplierProvider,
        jarProcessorProvider,
        schedulerManagerProvider,
        agentInstallManagerProvider);
  }
}
