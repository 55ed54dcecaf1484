/*
 * Supplies AsyncTaskAnnouncementAssistant instances through Dagger's Factory interface. Each get()
 * call pulls an IAgentSchedulerManager from the held provider and passes it to the assistant's
 * injected constructor. create() is a static form of the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AsyncTaskAnnouncementAssistant_Factory implements Factory<AsyncTaskAnnouncementAssistant> {
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  public AsyncTaskAnnouncementAssistant_Factory(Provider<IAgentSchedulerManager> schedulerManagerProvider) {  
    // This check runs only when the JVM has assertions enabled. Without them a null provider is
    // stored and fails with a NullPointerException on the first get().
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
  }

  @Override
  public AsyncTaskAnnouncementAssistant get() {  
    return new AsyncTaskAnnouncementAssistant(schedulerManagerProvider.get());
  }

  public static Factory<AsyncTaskAnnouncementAssistant> create(Provider<IAgentSchedulerManager> schedulerManagerProvider) {  
    return new AsyncTaskAnnouncementAssistant_Factory(schedulerManagerProvider);
  }
}
