/*
 * Dagger factory that builds a BTThresholdCalculator from three providers: a scheduler manager, a
 * config manager and a heap optimisation configuration. The providers are stored at construction
 * and queried only when get is called.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeapOptimisationConfiguration;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BTThresholdCalculator_Factory implements Factory<BTThresholdCalculator> {
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<HeapOptimisationConfiguration> heapOptimisationConfigurationProvider;

  public BTThresholdCalculator_Factory(
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<HeapOptimisationConfiguration> heapOptimisationConfigurationProvider) {
    // These asserts run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails later, on the first get.
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert heapOptimisationConfigurationProvider != null;
    this.heapOptimisationConfigurationProvider = heapOptimisationConfigurationProvider;
  }

  /**
   * Each call constructs a new calculator and asks each provider for a value, in the order
   * scheduler, config, heap. Whether those values are shared between calls is up to the providers.
   */
  @Override
  public BTThresholdCalculator get() {
    return new BTThresholdCalculator(
        schedulerManagerProvider.get(),
        configManagerProvider.get(),
        heapOptimisationConfigurationProvider.get());
  }

  /**
   * Static shortcut that returns the same object the public constructor would, typed as the
   * Factory interface.
   */
  public static Factory<BTThresholdCalculator> create(
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<HeapOptimisationConfiguration> heapOptimisationConfigurationProvider) {
    return new BTThresholdCalculator_Factory(
        schedulerManagerProvider, configManagerProvider, heapOptimisationConfigurationProvider);
  }
}
