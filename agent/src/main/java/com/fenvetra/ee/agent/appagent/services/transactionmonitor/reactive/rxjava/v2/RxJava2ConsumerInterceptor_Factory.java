/*
 * Builds RxJava2ConsumerInterceptor objects for dependency injection. Each call to get() creates a
 * new interceptor and runs the members injector on it. The service provider is wrapped in a Lazy,
 * so the service is looked up only when the interceptor first calls get() on it. The repository,
 * the thread-local manager and the configuration are fetched from their providers right away.
 * create() is a static shortcut for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v2;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.RxJavaConfiguration;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class RxJava2ConsumerInterceptor_Factory implements Factory<RxJava2ConsumerInterceptor> {
  private final MembersInjector<RxJava2ConsumerInterceptor> rxJava2ConsumerInterceptorMembersInjector;

  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<RxJavaConfiguration> rxJavaConfigurationProvider;

  public RxJava2ConsumerInterceptor_Factory(
      MembersInjector<RxJava2ConsumerInterceptor> rxJava2ConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<RxJavaConfiguration> rxJavaConfigurationProvider) {
    // These checks run only when Java assertions are enabled; otherwise a null provider is stored
    // as is and fails later, when get() uses it.
    assert rxJava2ConsumerInterceptorMembersInjector != null;
    this.rxJava2ConsumerInterceptorMembersInjector = rxJava2ConsumerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert rxJavaConfigurationProvider != null;
    this.rxJavaConfigurationProvider = rxJavaConfigurationProvider;
  }

  @Override
  public RxJava2ConsumerInterceptor get() {
    // The factory keeps no instance of its own, so every get() call creates a new interceptor; any
    // singleton caching has to come from whoever calls this factory.
    return MembersInjectors.injectMembers(
        rxJava2ConsumerInterceptorMembersInjector,
        new RxJava2ConsumerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            asyncCorrelationADDRepositoryProvider.get(),
            threadLocalManagerProvider.get(),
            rxJavaConfigurationProvider.get()));
  }

  /**
   * Same as calling the constructor directly; the arguments go through the same assertion checks.
   */
  public static Factory<RxJava2ConsumerInterceptor> create(
      MembersInjector<RxJava2ConsumerInterceptor> rxJava2ConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<RxJavaConfiguration> rxJavaConfigurationProvider) {
    return new RxJava2ConsumerInterceptor_Factory(
        rxJava2ConsumerInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        asyncCorrelationADDRepositoryProvider,
        threadLocalManagerProvider,
        rxJavaConfigurationProvider);
  }
}
