/*
 * Supplies CustomActivityRuleApplier instances through the Dagger Factory interface. It holds one
 * Provider per constructor dependency. On each get call it asks every provider for a value and
 * passes the eight results to a new applier. The static create method only wraps the providers
 * without resolving them, so nothing is looked up until get runs. Each get asks the providers
 * again, so whether appliers share dependencies depends on the providers themselves.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.retransformation.BCIFixerService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.CustomExitPointDefinitionManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CustomActivityRuleApplier_Factory
  implements Factory<CustomActivityRuleApplier>
{
  /**
   * Providers are stored instead of their values, so resolving each dependency waits until get is
   * called.
   */
  private final Provider<BCIFixerService> bciFixerServiceProvider;
  private final Provider<IBCIEngineService> bciEngineProvider;
  private final Provider<IAgentInstallManager> installManagerProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<IAgentSchedulerManager> agentSchedulerManagerProvider;
  private final Provider<CustomExitPointDefinitionManager> customExitPointDefinitionManagerProvider;
  private final Provider<ActivityInterceptorContainer> activityInterceptorContainerProvider;
  private final Provider<IJava9Util> java9UtilProvider;

  /**
   * The asserts reject a null provider only when the JVM runs with assertions enabled. Without
   * them, a null provider is stored and the first get fails with a NullPointerException.
   */
  public CustomActivityRuleApplier_Factory(Provider<BCIFixerService> bciFixerServiceProvider, Provider<IBCIEngineService> bciEngineProvider, Provider<IAgentInstallManager> installManagerProvider, Provider<IConfigManager> configManagerProvider, Provider<IAgentSchedulerManager> agentSchedulerManagerProvider, Provider<CustomExitPointDefinitionManager> customExitPointDefinitionManagerProvider, Provider<ActivityInterceptorContainer> activityInterceptorContainerProvider, Provider<IJava9Util> java9UtilProvider)
  {
    assert (bciFixerServiceProvider != null);
    this.bciFixerServiceProvider = bciFixerServiceProvider;
    assert (bciEngineProvider != null);
    this.bciEngineProvider = bciEngineProvider;
    assert (installManagerProvider != null);
    this.installManagerProvider = installManagerProvider;
    assert (configManagerProvider != null);
    this.configManagerProvider = configManagerProvider;
    assert (agentSchedulerManagerProvider != null);
    this.agentSchedulerManagerProvider = agentSchedulerManagerProvider;
    assert (customExitPointDefinitionManagerProvider != null);
    this.customExitPointDefinitionManagerProvider = customExitPointDefinitionManagerProvider;
    assert (activityInterceptorContainerProvider != null);
    this.activityInterceptorContainerProvider = activityInterceptorContainerProvider;
    assert (java9UtilProvider != null);
    this.java9UtilProvider = java9UtilProvider;
  }

  @Override
  public CustomActivityRuleApplier get()
  {
    // Each call builds a new applier. The providers are queried left to right in field order, and
    // their results are passed by position to the applier's constructor.
    return new CustomActivityRuleApplier(this.bciFixerServiceProvider.get(), this.bciEngineProvider.get(), (IAgentInstallManager)this.installManagerProvider.get(), this.configManagerProvider.get(), (IAgentSchedulerManager)this.agentSchedulerManagerProvider.get(), this.customExitPointDefinitionManagerProvider.get(), this.activityInterceptorContainerProvider.get(), (IJava9Util)this.java9UtilProvider.get());
  }

  /**
   * Returns the same object the constructor would build, typed as the Factory interface. It does
   * no checking beyond the constructor's asserts.
   */
  public static Factory<CustomActivityRuleApplier> create(Provider<BCIFixerService> bciFixerServiceProvider, Provider<IBCIEngineService> bciEngineProvider, Provider<IAgentInstallManager> installManagerProvider, Provider<IConfigManager> configManagerProvider, Provider<IAgentSchedulerManager> agentSchedulerManagerProvider, Provider<CustomExitPointDefinitionManager> customExitPointDefinitionManagerProvider, Provider<ActivityInterceptorContainer> activityInterceptorContainerProvider, Provider<IJava9Util> java9UtilProvider)
  {
    return new CustomActivityRuleApplier_Factory(bciFixerServiceProvider, bciEngineProvider, installManagerProvider, configManagerProvider, agentSchedulerManagerProvider, customExitPointDefinitionManagerProvider, activityInterceptorContainerProvider, java9UtilProvider);
  }
}
