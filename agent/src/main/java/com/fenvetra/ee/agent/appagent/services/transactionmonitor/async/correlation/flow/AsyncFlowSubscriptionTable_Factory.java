/*
 * Dagger factory that builds a new AsyncFlowSubscriptionTable from the scheduler provider on every
 * get(). The null assert on the provider applies only with assertions enabled, and create simply
 * calls the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AsyncFlowSubscriptionTable_Factory
    implements Factory<AsyncFlowSubscriptionTable> {
  private final Provider<IAgentSchedulerManager> schedulerProvider;

  public AsyncFlowSubscriptionTable_Factory(
      Provider<IAgentSchedulerManager> schedulerProvider) {
    assert schedulerProvider != null;
    this.schedulerProvider = schedulerProvider;
  }

  @Override
  public AsyncFlowSubscriptionTable get() {
    return new AsyncFlowSubscriptionTable(
        schedulerProvider.get());
  }

  public static Factory<AsyncFlowSubscriptionTable> create(
      Provider<IAgentSchedulerManager> schedulerProvider) {
    return new AsyncFlowSubscriptionTable_Factory(schedulerProvider);
  }
}
