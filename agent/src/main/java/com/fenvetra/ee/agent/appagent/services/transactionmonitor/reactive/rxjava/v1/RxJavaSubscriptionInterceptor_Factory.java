/*
 * Provides RxJavaSubscriptionInterceptor instances to the dependency-injection graph. Each get()
 * builds a new interceptor from the current values of four providers, passed in constructor order:
 * segment manager, monitoring service, announcement assistant and subscription table. It then runs
 * the members injector on the new interceptor, so any field or method injection is applied before
 * the instance is handed out. create is a static shortcut for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v1;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskAnnouncementAssistant;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionTable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class RxJavaSubscriptionInterceptor_Factory implements Factory<RxJavaSubscriptionInterceptor> {
  /**
   * Applies field and method injection after construction; the four providers below only feed the
   * constructor arguments.
   */
  private final MembersInjector<RxJavaSubscriptionInterceptor> rxJavaSubscriptionInterceptorMembersInjector;
  
  private final javax.inject.Provider<SegmentManager> segmentManagerProvider;
  
  private final javax.inject.Provider<TransactionMonitoringService> serviceProvider;
  
  private final javax.inject.Provider<AsyncTaskAnnouncementAssistant> assistantProvider;
  
  private final javax.inject.Provider<AsyncFlowSubscriptionTable> subscriptionTableProvider;
  
  public RxJavaSubscriptionInterceptor_Factory(MembersInjector<RxJavaSubscriptionInterceptor> rxJavaSubscriptionInterceptorMembersInjector, javax.inject.Provider<SegmentManager> segmentManagerProvider, javax.inject.Provider<TransactionMonitoringService> serviceProvider, javax.inject.Provider<AsyncTaskAnnouncementAssistant> assistantProvider, javax.inject.Provider<AsyncFlowSubscriptionTable> subscriptionTableProvider){  
    // These null checks run only with assertions enabled; without them a null argument is stored
    // and surfaces as an error on the first get().
    assert rxJavaSubscriptionInterceptorMembersInjector != null;
    this.rxJavaSubscriptionInterceptorMembersInjector = rxJavaSubscriptionInterceptorMembersInjector;
    assert segmentManagerProvider != null;
    this.segmentManagerProvider = segmentManagerProvider;
    assert serviceProvider != null;
    this.serviceProvider = serviceProvider;
    assert assistantProvider != null;
    this.assistantProvider = assistantProvider;
    assert subscriptionTableProvider != null;
    this.subscriptionTableProvider = subscriptionTableProvider;
  }

  @Override
  public RxJavaSubscriptionInterceptor get() {  
    // Member injection runs after the constructor, so the constructor must not rely on injected
    // fields; the object injectMembers returns is the one handed out.
    return MembersInjectors.injectMembers(rxJavaSubscriptionInterceptorMembersInjector, new RxJavaSubscriptionInterceptor(segmentManagerProvider.get(), serviceProvider.get(), assistantProvider.get(), subscriptionTableProvider.get()));
  }
  
  public static Factory<RxJavaSubscriptionInterceptor> create(MembersInjector<RxJavaSubscriptionInterceptor> rxJavaSubscriptionInterceptorMembersInjector, javax.inject.Provider<SegmentManager> segmentManagerProvider, javax.inject.Provider<TransactionMonitoringService> serviceProvider, javax.inject.Provider<AsyncTaskAnnouncementAssistant> assistantProvider, javax.inject.Provider<AsyncFlowSubscriptionTable> subscriptionTableProvider){  
    return new RxJavaSubscriptionInterceptor_Factory(rxJavaSubscriptionInterceptorMembersInjector, segmentManagerProvider, serviceProvider, assistantProvider, subscriptionTableProvider);
  }
}
