/*
 * Dagger factory that builds ReaperBasedCPMLimiterRegistry from the scheduler manager provider.
 * Each get makes a new registry, and each new registry schedules its own 60-second reset task in
 * its constructor. The assert rejects a null provider only when assertions are enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReaperBasedCPMLimiterRegistry_Factory
    implements Factory<ReaperBasedCPMLimiterRegistry> {
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  public ReaperBasedCPMLimiterRegistry_Factory(
      Provider<IAgentSchedulerManager> schedulerManagerProvider) {
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
  }

  @Override
  public ReaperBasedCPMLimiterRegistry get() {
    return new ReaperBasedCPMLimiterRegistry(schedulerManagerProvider.get());
  }

  public static Factory<ReaperBasedCPMLimiterRegistry> create(
      Provider<IAgentSchedulerManager> schedulerManagerProvider) {
    return new ReaperBasedCPMLimiterRegistry_Factory(schedulerManagerProvider);
  }
}
