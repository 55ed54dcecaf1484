/*
 * Dagger factory for the producer interceptor. Each get call builds a new interceptor from a Lazy
 * over the monitoring service and the configuration its provider currently supplies, then runs the
 * members injector on it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Builds the interceptor with a lazy transaction monitoring service and the reactive streams
 * configuration, then applies members injection.
 */
public final class ReactiveStreamsProducerInterceptor_Factory implements Factory<ReactiveStreamsProducerInterceptor> {
  private final MembersInjector<ReactiveStreamsProducerInterceptor> reactiveStreamsProducerInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<ReactiveStreamsConfiguration> configurationProvider;

  public ReactiveStreamsProducerInterceptor_Factory(
      MembersInjector<ReactiveStreamsProducerInterceptor> reactiveStreamsProducerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<ReactiveStreamsConfiguration> configurationProvider) {
    // Enforced only with JVM assertions enabled; without them, a null injector or provider is
    // stored and fails on the first get.
    assert reactiveStreamsProducerInterceptorMembersInjector != null;
    this.reactiveStreamsProducerInterceptorMembersInjector = reactiveStreamsProducerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
  }

  @Override
  public ReactiveStreamsProducerInterceptor get() {
    // The configuration is fetched eagerly on each get. The monitoring service is wrapped by
    // DoubleCheck.lazy, so its provider is called at most once, on first use. injectMembers then
    // returns the same instance it injected.
    return MembersInjectors.injectMembers(
        reactiveStreamsProducerInterceptorMembersInjector,
        new ReactiveStreamsProducerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider), configurationProvider.get()));
  }

  public static Factory<ReactiveStreamsProducerInterceptor> create(
      MembersInjector<ReactiveStreamsProducerInterceptor> reactiveStreamsProducerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<ReactiveStreamsConfiguration> configurationProvider) {
    // Only forwards its three arguments to the constructor.
    return new ReactiveStreamsProducerInterceptor_Factory(
        reactiveStreamsProducerInterceptorMembersInjector, transactionMonitoringServiceProvider, configurationProvider);
  }
}
