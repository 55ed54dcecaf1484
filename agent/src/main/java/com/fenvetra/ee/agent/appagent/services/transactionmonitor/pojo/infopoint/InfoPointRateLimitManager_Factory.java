/*
 * Dagger factory for InfoPointRateLimitManager: get() takes a scheduler manager from its provider,
 * constructs the manager, then runs the members injector on that instance before returning it. The
 * static create method only wraps the constructor, and the factory keeps no instance of its own.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class InfoPointRateLimitManager_Factory implements Factory<InfoPointRateLimitManager> {
  private final MembersInjector<InfoPointRateLimitManager> infoPointRateLimitManagerMembersInjector;
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  public InfoPointRateLimitManager_Factory(
      MembersInjector<InfoPointRateLimitManager> infoPointRateLimitManagerMembersInjector, 
      Provider<IAgentSchedulerManager> schedulerManagerProvider) {  
    // These asserts run only when JVM assertions are enabled; with assertions off, a null provider
    // is stored and fails later inside get().
    assert infoPointRateLimitManagerMembersInjector != null;
    this.infoPointRateLimitManagerMembersInjector = infoPointRateLimitManagerMembersInjector;  
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
  }

  @Override
  public InfoPointRateLimitManager get() {  
    // The constructor has already set the scheduler and called reset() before member injection
    // runs, and each get() builds a fresh manager.
    return MembersInjectors.injectMembers(infoPointRateLimitManagerMembersInjector, new InfoPointRateLimitManager(schedulerManagerProvider.get()));
  }

  public static Factory<InfoPointRateLimitManager> create(
      MembersInjector<InfoPointRateLimitManager> infoPointRateLimitManagerMembersInjector, 
      Provider<IAgentSchedulerManager> schedulerManagerProvider) {  
    return new InfoPointRateLimitManager_Factory(infoPointRateLimitManagerMembersInjector, schedulerManagerProvider);
  }
}
