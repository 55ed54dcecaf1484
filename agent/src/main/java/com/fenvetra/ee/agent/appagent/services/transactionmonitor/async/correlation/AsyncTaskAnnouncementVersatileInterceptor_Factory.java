/*
 * Supplies AsyncTaskAnnouncementVersatileInterceptor instances through Dagger's Factory interface.
 * get() pulls a SegmentManager, a TransactionMonitoringService and an
 * AsyncTaskAnnouncementAssistant from its providers and calls the interceptor's injected
 * constructor with them. It then runs the members injector on the new object and returns it.
 * Constructor injection therefore comes before member injection, so nothing set by the members
 * injector exists yet while the constructor runs. Each get() call builds a new interceptor and
 * calls every provider once; create() is a static form of the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncTaskAnnouncementVersatileInterceptor_Factory implements Factory<AsyncTaskAnnouncementVersatileInterceptor> {
  /**
   * Applies field and method injection to the interceptor after get() has constructed it.
   */
  private final MembersInjector<AsyncTaskAnnouncementVersatileInterceptor> asyncTaskAnnouncementVersatileInterceptorMembersInjector;
  private final Provider<SegmentManager> segmentManagerProvider;
  private final Provider<TransactionMonitoringService> serviceProvider;
  private final Provider<AsyncTaskAnnouncementAssistant> assistantProvider;

  public AsyncTaskAnnouncementVersatileInterceptor_Factory(
      MembersInjector<AsyncTaskAnnouncementVersatileInterceptor> asyncTaskAnnouncementVersatileInterceptorMembersInjector, 
      Provider<SegmentManager> segmentManagerProvider, 
      Provider<TransactionMonitoringService> serviceProvider, 
      Provider<AsyncTaskAnnouncementAssistant> assistantProvider) {  
    // These checks run only with assertions enabled. Without them a null argument is stored and
    // fails later inside get().
    assert asyncTaskAnnouncementVersatileInterceptorMembersInjector != null;
    this.asyncTaskAnnouncementVersatileInterceptorMembersInjector = asyncTaskAnnouncementVersatileInterceptorMembersInjector;
    assert segmentManagerProvider != null;
    this.segmentManagerProvider = segmentManagerProvider;
    assert serviceProvider != null;
    this.serviceProvider = serviceProvider;
    assert assistantProvider != null;
    this.assistantProvider = assistantProvider;
  }

  @Override
  public AsyncTaskAnnouncementVersatileInterceptor get() {  
    // The service is used only inside the interceptor constructor to read its transaction monitor.
    // Each new interceptor therefore keeps whatever monitor the service returns at that moment.
    return MembersInjectors.injectMembers(asyncTaskAnnouncementVersatileInterceptorMembersInjector, new AsyncTaskAnnouncementVersatileInterceptor(segmentManagerProvider.get(), serviceProvider.get(), assistantProvider.get()));
  }

  public static Factory<AsyncTaskAnnouncementVersatileInterceptor> create(
      MembersInjector<AsyncTaskAnnouncementVersatileInterceptor> asyncTaskAnnouncementVersatileInterceptorMembersInjector, 
      Provider<SegmentManager> segmentManagerProvider, 
      Provider<TransactionMonitoringService> serviceProvider, 
      Provider<AsyncTaskAnnouncementAssistant> assistantProvider) {  
    // Equivalent to calling the constructor with the same four arguments.
    return new AsyncTaskAnnouncementVersatileInterceptor_Factory(asyncTaskAnnouncementVersatileInterceptorMembersInjector, segmentManagerProvider, serviceProvider, assistantProvider);
  }
}
