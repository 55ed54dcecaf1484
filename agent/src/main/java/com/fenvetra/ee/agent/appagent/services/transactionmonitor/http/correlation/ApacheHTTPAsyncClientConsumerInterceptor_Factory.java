/*
 * Creates ApacheHTTPAsyncClientConsumerInterceptor objects for dependency injection. On each get()
 * the TransactionMonitoringService provider is wrapped in a DoubleCheck Lazy. Through that Lazy,
 * the service is resolved only on the interceptor's first get() call on it and is then reused. The
 * AsyncCorrelationADDRepository, by contrast, is fetched at once. The new interceptor then passes
 * through the members injector before it is returned, while create only stores the injector and
 * the two providers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ApacheHTTPAsyncClientConsumerInterceptor_Factory
    implements Factory<ApacheHTTPAsyncClientConsumerInterceptor> {
  private final MembersInjector<ApacheHTTPAsyncClientConsumerInterceptor>
      apacheHTTPAsyncClientConsumerInterceptorMembersInjector;

  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  public ApacheHTTPAsyncClientConsumerInterceptor_Factory(
      MembersInjector<ApacheHTTPAsyncClientConsumerInterceptor>
          apacheHTTPAsyncClientConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {
    // These are asserts, so the null checks are skipped unless the JVM runs with assertions
    // enabled.
    assert apacheHTTPAsyncClientConsumerInterceptorMembersInjector != null;
    this.apacheHTTPAsyncClientConsumerInterceptorMembersInjector =
        apacheHTTPAsyncClientConsumerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
  }

  @Override
  public ApacheHTTPAsyncClientConsumerInterceptor get() {
    // Wrapping the provider instead of calling get() means the interceptor can be built before
    // TransactionMonitoringService is resolved. Each call makes a new Lazy and a new interceptor,
    // and nothing here enforces the class's @Singleton annotation.
    return MembersInjectors.injectMembers(
        apacheHTTPAsyncClientConsumerInterceptorMembersInjector,
        new ApacheHTTPAsyncClientConsumerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            asyncCorrelationADDRepositoryProvider.get()));
  }

  /**
   * Same result as calling the constructor, returned under the Factory interface type.
   */
  public static Factory<ApacheHTTPAsyncClientConsumerInterceptor> create(
      MembersInjector<ApacheHTTPAsyncClientConsumerInterceptor>
          apacheHTTPAsyncClientConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {
    return new ApacheHTTPAsyncClientConsumerInterceptor_Factory(
        apacheHTTPAsyncClientConsumerInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        asyncCorrelationADDRepositoryProvider);
  }
}
