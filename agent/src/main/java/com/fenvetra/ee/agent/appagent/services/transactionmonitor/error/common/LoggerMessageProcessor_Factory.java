/*
 * Supplies LoggerMessageProcessor instances for injection from three stored providers. Each get()
 * reads an ADDRegistrationChannel, an ErrorProcessor and an IAgentSchedulerManager and calls the
 * constructor. That constructor also schedules the processor's periodic task, so every get() call
 * starts another scheduled task.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationChannel;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoggerMessageProcessor_Factory implements Factory<LoggerMessageProcessor> {
  private final Provider<ADDRegistrationChannel> addRegistrationChannelProvider;
  private final Provider<ErrorProcessor> errorProcessorProvider;
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  public LoggerMessageProcessor_Factory(
      Provider<ADDRegistrationChannel> addRegistrationChannelProvider,
      Provider<ErrorProcessor> errorProcessorProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider) {
    // With assertions enabled, a null provider fails at construction rather than at the first
    // get().
    assert addRegistrationChannelProvider != null;
    this.addRegistrationChannelProvider = addRegistrationChannelProvider;
    assert errorProcessorProvider != null;
    this.errorProcessorProvider = errorProcessorProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
  }

  @Override
  public LoggerMessageProcessor get() {
    return new LoggerMessageProcessor(addRegistrationChannelProvider.get(), errorProcessorProvider.get(), schedulerManagerProvider.get());
  }

  /**
   * Static shortcut for the constructor, taking the providers in the same order.
   */
  public static Factory<LoggerMessageProcessor> create(
      Provider<ADDRegistrationChannel> addRegistrationChannelProvider,
      Provider<ErrorProcessor> errorProcessorProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider) {
    return new LoggerMessageProcessor_Factory(addRegistrationChannelProvider, errorProcessorProvider, schedulerManagerProvider);
  }
}
