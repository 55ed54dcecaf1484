/*
 * Supplies AsyncTaskArg1AnnouncementInterceptor instances through Dagger's Factory interface.
 * get() first pulls a SegmentManager, a TransactionMonitoringService and an
 * AsyncTaskAnnouncementAssistant from its providers and passes them to the interceptor's injected
 * constructor. It then hands the new object to the members injector, so member injection always
 * follows construction. Each get() call yields a new interceptor; create() is a static form of the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncTaskArg1AnnouncementInterceptor_Factory implements Factory<AsyncTaskArg1AnnouncementInterceptor> {
  /**
   * Applies field and method injection to each interceptor after it has been constructed.
   */
  private final MembersInjector<AsyncTaskArg1AnnouncementInterceptor> asyncTaskArg1AnnouncementInterceptorMembersInjector;
  private final Provider<SegmentManager> segmentManagerProvider;
  private final Provider<TransactionMonitoringService> serviceProvider;
  private final Provider<AsyncTaskAnnouncementAssistant> assistantProvider;

  public AsyncTaskArg1AnnouncementInterceptor_Factory(MembersInjector<AsyncTaskArg1AnnouncementInterceptor> asyncTaskArg1AnnouncementInterceptorMembersInjector, Provider<SegmentManager> segmentManagerProvider, Provider<TransactionMonitoringService> serviceProvider, Provider<AsyncTaskAnnouncementAssistant> assistantProvider) {  
    // These assertions run only with assertions enabled. Without them a null argument is stored
    // and surfaces as a failure inside get().
    assert asyncTaskArg1AnnouncementInterceptorMembersInjector != null;
    this.asyncTaskArg1AnnouncementInterceptorMembersInjector = asyncTaskArg1AnnouncementInterceptorMembersInjector;
    assert segmentManagerProvider != null;
    this.segmentManagerProvider = segmentManagerProvider;
    assert serviceProvider != null;
    this.serviceProvider = serviceProvider;
    assert assistantProvider != null;
    this.assistantProvider = assistantProvider;
  }

  @Override
  public AsyncTaskArg1AnnouncementInterceptor get() {  
    // The constructor reads the service's transaction monitor at this point, so the monitor is
    // fixed per interceptor instance.
    return MembersInjectors.injectMembers(asyncTaskArg1AnnouncementInterceptorMembersInjector, new AsyncTaskArg1AnnouncementInterceptor(segmentManagerProvider.get(), serviceProvider.get(), assistantProvider.get()));
  }

  public static Factory<AsyncTaskArg1AnnouncementInterceptor> create(MembersInjector<AsyncTaskArg1AnnouncementInterceptor> asyncTaskArg1AnnouncementInterceptorMembersInjector, Provider<SegmentManager> segmentManagerProvider, Provider<TransactionMonitoringService> serviceProvider, Provider<AsyncTaskAnnouncementAssistant> assistantProvider) {  
    // Equivalent to calling the constructor with the same four arguments.
    return new AsyncTaskArg1AnnouncementInterceptor_Factory(asyncTaskArg1AnnouncementInterceptorMembersInjector, segmentManagerProvider, serviceProvider, assistantProvider);
  }
}
