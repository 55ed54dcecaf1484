/*
 * Builds DelegateAsyncTaskAnnouncementInterceptor instances for Dagger. get() takes a
 * SegmentManager, a TransactionMonitoringService and an AsyncTaskAnnouncementAssistant from their
 * providers and passes them to the constructor. It then hands the new object to the members
 * injector for field and method injection. The injector and the three providers are fixed at
 * construction and shared by every get() call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final  class DelegateAsyncTaskAnnouncementInterceptor_Factory implements Factory<DelegateAsyncTaskAnnouncementInterceptor> {
  private final MembersInjector<DelegateAsyncTaskAnnouncementInterceptor> delegateAsyncTaskAnnouncementInterceptorMembersInjector;

  private final Provider<SegmentManager> segmentManagerProvider;

  private final Provider<TransactionMonitoringService> serviceProvider;

  private final Provider<AsyncTaskAnnouncementAssistant> assistantProvider;

  /**
   * The asserts reject null arguments only when the JVM runs with assertions enabled (-ea).
   * Without that, a null is stored and shows up as a NullPointerException on the first get().
   */
  public DelegateAsyncTaskAnnouncementInterceptor_Factory(MembersInjector<DelegateAsyncTaskAnnouncementInterceptor> delegateAsyncTaskAnnouncementInterceptorMembersInjector, Provider<SegmentManager> segmentManagerProvider, Provider<TransactionMonitoringService> serviceProvider, Provider<AsyncTaskAnnouncementAssistant> assistantProvider) {  
    assert delegateAsyncTaskAnnouncementInterceptorMembersInjector != null;
    this.delegateAsyncTaskAnnouncementInterceptorMembersInjector = delegateAsyncTaskAnnouncementInterceptorMembersInjector;
    assert segmentManagerProvider != null;
    this.segmentManagerProvider = segmentManagerProvider;
    assert serviceProvider != null;
    this.serviceProvider = serviceProvider;
    assert assistantProvider != null;
    this.assistantProvider = assistantProvider;
  }

  /**
   * Each call asks every provider once and builds a new interceptor. Constructor injection happens
   * before member injection, so injected fields are not yet set while the constructor runs.
   */
  @Override public DelegateAsyncTaskAnnouncementInterceptor get() {
    return MembersInjectors.injectMembers(delegateAsyncTaskAnnouncementInterceptorMembersInjector, new DelegateAsyncTaskAnnouncementInterceptor(segmentManagerProvider.get(), serviceProvider.get(), assistantProvider.get()));
  }

  /**
   * Static entry point equivalent to the constructor, returning the result typed as the Factory
   * interface.
   */
  public static Factory<DelegateAsyncTaskAnnouncementInterceptor> create(MembersInjector<DelegateAsyncTaskAnnouncementInterceptor> delegateAsyncTaskAnnouncementInterceptorMembersInjector, Provider<SegmentManager> segmentManagerProvider, Provider<TransactionMonitoringService> serviceProvider, Provider<AsyncTaskAnnouncementAssistant> assistantProvider) {  
    return new DelegateAsyncTaskAnnouncementInterceptor_Factory(delegateAsyncTaskAnnouncementInterceptorMembersInjector, segmentManagerProvider, serviceProvider, assistantProvider);
  }
}
