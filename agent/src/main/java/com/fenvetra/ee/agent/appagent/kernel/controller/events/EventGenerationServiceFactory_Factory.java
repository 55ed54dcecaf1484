/*
 * A Dagger Factory that builds a new EventGenerationServiceFactory on each get() from a
 * scheduler-manager provider and a configuration-channel provider.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller.events;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EventGenerationServiceFactory_Factory implements Factory<EventGenerationServiceFactory> {
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
  private final Provider<IConfigurationChannel> channelProvider;

  public EventGenerationServiceFactory_Factory(
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<IConfigurationChannel> channelProvider) {  
    // Checked only with assertions enabled; otherwise a null provider surfaces as
    // NullPointerException in get().
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert channelProvider != null;
    this.channelProvider = channelProvider;
  }

  @Override
  public EventGenerationServiceFactory get() {
    // Each call builds a new factory, and that factory reads the publish-interval property again
    // in its constructor.
    return new EventGenerationServiceFactory(schedulerManagerProvider.get(), channelProvider.get());
  }

  public static Factory<EventGenerationServiceFactory> create(
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<IConfigurationChannel> channelProvider) {  
    return new EventGenerationServiceFactory_Factory(schedulerManagerProvider, channelProvider);
  }
}
