/*
 * Builds AsyncTaskCalleeAnnouncementInterceptor instances for Dagger. The constructor stores one
 * MembersInjector and four Providers. Each get() pulls a value from every provider and calls the
 * interceptor's injecting constructor with them. It then runs member injection on the new object
 * and returns it. The factory keeps no instance of its own, so every get() call constructs a new
 * interceptor. create is a static shorthand for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncTaskCalleeAnnouncementInterceptor_Factory implements Factory<AsyncTaskCalleeAnnouncementInterceptor> {
  /**
   * Applied after construction, so field and method injection on the interceptor sees an object
   * whose constructor has already run.
   */
  private final MembersInjector<AsyncTaskCalleeAnnouncementInterceptor> asyncTaskCalleeAnnouncementInterceptorMembersInjector;

  private final Provider<SegmentManager> segmentManagerProvider;

  private final Provider<TransactionMonitoringService> serviceProvider;

  private final Provider<AsyncTaskAnnouncementAssistant> assistantProvider;

  private final Provider<ThreadCorrelationControl> threadCorrelationControlProvider;

  public AsyncTaskCalleeAnnouncementInterceptor_Factory(
		  MembersInjector<AsyncTaskCalleeAnnouncementInterceptor> asyncTaskCalleeAnnouncementInterceptorMembersInjector,
      Provider<SegmentManager> segmentManagerProvider,
      Provider<TransactionMonitoringService> serviceProvider,
      Provider<AsyncTaskAnnouncementAssistant> assistantProvider,
      Provider<ThreadCorrelationControl> threadCorrelationControlProvider) {  
    // These asserts run only when the JVM has assertions enabled; otherwise a null argument is
    // stored and only fails later, inside get().
    assert asyncTaskCalleeAnnouncementInterceptorMembersInjector != null;
    this.asyncTaskCalleeAnnouncementInterceptorMembersInjector = asyncTaskCalleeAnnouncementInterceptorMembersInjector;
    assert segmentManagerProvider != null;
    this.segmentManagerProvider = segmentManagerProvider;
    assert serviceProvider != null;
    this.serviceProvider = serviceProvider;
    assert assistantProvider != null;
    this.assistantProvider = assistantProvider;
    assert threadCorrelationControlProvider != null;
    this.threadCorrelationControlProvider = threadCorrelationControlProvider;
  }

  @Override 
  public AsyncTaskCalleeAnnouncementInterceptor get() {  
    // Providers are called in constructor-argument order: segment manager, monitoring service,
    // assistant, thread control. The interceptor uses the service only to obtain its transaction
    // monitor instance for the superclass.
    return MembersInjectors.injectMembers(
    	asyncTaskCalleeAnnouncementInterceptorMembersInjector, 
        new AsyncTaskCalleeAnnouncementInterceptor(
            segmentManagerProvider.get(), serviceProvider.get(), assistantProvider.get(), threadCorrelationControlProvider.get()));
  }

  /**
   * Takes the same arguments in the same order as the constructor and adds no checks of its own.
   */
  public static Factory<AsyncTaskCalleeAnnouncementInterceptor> create(
	  MembersInjector<AsyncTaskCalleeAnnouncementInterceptor> asyncTaskCalleeAnnouncementInterceptorMembersInjector,
      Provider<SegmentManager> segmentManagerProvider,
      Provider<TransactionMonitoringService> serviceProvider,
      Provider<AsyncTaskAnnouncementAssistant> assistantProvider,
      Provider<ThreadCorrelationControl> threadCorrelationControlProvider) {  
    return new AsyncTaskCalleeAnnouncementInterceptor_Factory(
    	asyncTaskCalleeAnnouncementInterceptorMembersInjector, segmentManagerProvider, serviceProvider, assistantProvider, threadCorrelationControlProvider);
  }
}
