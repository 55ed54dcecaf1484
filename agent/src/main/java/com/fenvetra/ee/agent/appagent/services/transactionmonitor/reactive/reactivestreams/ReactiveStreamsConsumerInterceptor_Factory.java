/*
 * Dagger factory for the consumer interceptor. create wraps the four arguments, and each get call
 * constructs a new interceptor. The monitoring service is passed as a Lazy, while the repository
 * and constructor arguments are taken from their providers at that moment. The members injector
 * then runs on the new interceptor before it is returned.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Builds the interceptor with a lazy transaction monitoring service, the async correlation
 * repository and the entry point constructor arguments, then applies members injection.
 */
public final class ReactiveStreamsConsumerInterceptor_Factory implements Factory<ReactiveStreamsConsumerInterceptor> {
  private final MembersInjector<ReactiveStreamsConsumerInterceptor> reactiveStreamsConsumerInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;
  private final Provider<ATEPConstructorArgs> constructorArgsProvider;

  public ReactiveStreamsConsumerInterceptor_Factory(
      MembersInjector<ReactiveStreamsConsumerInterceptor> reactiveStreamsConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<ATEPConstructorArgs> constructorArgsProvider) {
    // These asserts run only with JVM assertions enabled. Without them, a null argument is stored
    // and surfaces as a NullPointerException on the first get.
    assert reactiveStreamsConsumerInterceptorMembersInjector != null;
    this.reactiveStreamsConsumerInterceptorMembersInjector = reactiveStreamsConsumerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
    assert constructorArgsProvider != null;
    this.constructorArgsProvider = constructorArgsProvider;
  }

  /**
   * DoubleCheck.lazy defers the monitoring service: its provider is not called until the
   * interceptor first asks the Lazy for it, and the result is then kept. Building the interceptor
   * therefore does not build the service.
   */
  @Override
  public ReactiveStreamsConsumerInterceptor get() {
    // injectMembers applies the members injector to the new instance and returns that same
    // instance, so injection runs after the constructor has finished.
    return MembersInjectors.injectMembers(
        reactiveStreamsConsumerInterceptorMembersInjector,
        new ReactiveStreamsConsumerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            asyncCorrelationADDRepositoryProvider.get(),
            constructorArgsProvider.get()));
  }

  /**
   * Static entry point used instead of the constructor; it only passes the four arguments through.
   */
  public static Factory<ReactiveStreamsConsumerInterceptor> create(
      MembersInjector<ReactiveStreamsConsumerInterceptor> reactiveStreamsConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<ATEPConstructorArgs> constructorArgsProvider) {
    return new ReactiveStreamsConsumerInterceptor_Factory(reactiveStreamsConsumerInterceptorMembersInjector,
        transactionMonitoringServiceProvider, asyncCorrelationADDRepositoryProvider, constructorArgsProvider);
  }
}
