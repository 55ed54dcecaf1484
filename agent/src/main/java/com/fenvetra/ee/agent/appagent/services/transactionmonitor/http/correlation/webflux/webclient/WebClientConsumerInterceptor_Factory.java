/*
 * Builds WebClientConsumerInterceptor for the Dagger graph. Each get() call fetches the repository
 * and configuration from their providers straight away. The TransactionMonitoringService provider
 * is only wrapped in a DoubleCheck.lazy, so the service is resolved on the interceptor's first
 * Lazy.get() and then cached for that instance. After construction, the members injector is
 * applied to the new object and the injected instance is returned. Deferring the service lets the
 * interceptor be built before the service is ever requested.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WebClientConsumerInterceptor_Factory implements Factory<WebClientConsumerInterceptor> {
  /**
   * Applies any field or method injection the class declares after the constructor has run.
   */
  private final MembersInjector<WebClientConsumerInterceptor>
      webClientConsumerInterceptorMembersInjector;

  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  private final Provider<WebClientConfiguration> webClientConfigurationProvider;

  public WebClientConsumerInterceptor_Factory(
      MembersInjector<WebClientConsumerInterceptor> webClientConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<WebClientConfiguration> webClientConfigurationProvider) {
    // These asserts only fire with -ea enabled; without it, nulls are stored and surface at get().
    assert webClientConsumerInterceptorMembersInjector != null;
    this.webClientConsumerInterceptorMembersInjector =
        webClientConsumerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
    assert webClientConfigurationProvider != null;
    this.webClientConfigurationProvider = webClientConfigurationProvider;
  }

  @Override
  public WebClientConsumerInterceptor get() {
    // injectMembers returns the same instance it injected into, so the caller gets the fully
    // populated object.
    return MembersInjectors.injectMembers(
        webClientConsumerInterceptorMembersInjector,
        new WebClientConsumerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            asyncCorrelationADDRepositoryProvider.get(),
            webClientConfigurationProvider.get()));
  }

  /**
   * Static entry point that only forwards to the constructor; the argument order must match its
   * parameters.
   */
  public static Factory<WebClientConsumerInterceptor> create(
      MembersInjector<WebClientConsumerInterceptor> webClientConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<WebClientConfiguration> webClientConfigurationProvider) {
    return new WebClientConsumerInterceptor_Factory(
        webClientConsumerInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        asyncCorrelationADDRepositoryProvider,
        webClientConfigurationProvider);
  }
}
