/*
 * Dagger factory that builds a new ThreadArrayCleanupDaemon on each get, reading the scheduler
 * manager from its provider at that moment.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ThreadArrayCleanupDaemon_Factory implements Factory<ThreadArrayCleanupDaemon> {
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  public ThreadArrayCleanupDaemon_Factory(Provider<IAgentSchedulerManager> schedulerManagerProvider) {  
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
  }

  @Override
  public ThreadArrayCleanupDaemon get() {  
    // Every call constructs a fresh daemon, and its constructor schedules another periodic task.
    return new ThreadArrayCleanupDaemon(schedulerManagerProvider.get());
  }

  public static Factory<ThreadArrayCleanupDaemon> create(Provider<IAgentSchedulerManager> schedulerManagerProvider) {    
    return new ThreadArrayCleanupDaemon_Factory(schedulerManagerProvider);
  }
}
