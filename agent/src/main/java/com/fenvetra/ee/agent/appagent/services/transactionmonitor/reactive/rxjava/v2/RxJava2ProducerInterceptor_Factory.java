/*
 * Builds RxJava2ProducerInterceptor objects for dependency injection. Each call to get() wraps the
 * service provider in a Lazy, fetches the configuration right away, creates a new interceptor and
 * runs the members injector on it. create() is a static shortcut for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.RxJavaConfiguration;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class RxJava2ProducerInterceptor_Factory implements Factory<RxJava2ProducerInterceptor> {
  private final MembersInjector<RxJava2ProducerInterceptor> rxJava2ProducerInterceptorMembersInjector;

  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<RxJavaConfiguration> rxJavaConfigurationProvider;

  public RxJava2ProducerInterceptor_Factory(
      MembersInjector<RxJava2ProducerInterceptor> rxJava2ProducerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<RxJavaConfiguration> rxJavaConfigurationProvider) {
    // These checks are active only with Java assertions enabled; otherwise a null is stored and
    // fails when get() is called.
    assert rxJava2ProducerInterceptorMembersInjector != null;
    this.rxJava2ProducerInterceptorMembersInjector = rxJava2ProducerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert rxJavaConfigurationProvider != null;
    this.rxJavaConfigurationProvider = rxJavaConfigurationProvider;
  }

  @Override
  public RxJava2ProducerInterceptor get() {
    // Every call creates a new interceptor, because the factory caches nothing.
    return MembersInjectors.injectMembers(
        rxJava2ProducerInterceptorMembersInjector,
        new RxJava2ProducerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            rxJavaConfigurationProvider.get()));
  }

  public static Factory<RxJava2ProducerInterceptor> create(
      MembersInjector<RxJava2ProducerInterceptor> rxJava2ProducerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<RxJavaConfiguration> rxJavaConfigurationProvider) {
    return new RxJava2ProducerInterceptor_Factory(
        rxJava2ProducerInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        rxJavaConfigurationProvider);
  }
}
