/*
 * Builds JaxRsCallableConsumerInterceptor objects for Dagger from a members injector and three
 * providers. On each get() the TransactionMonitoringService provider is wrapped in
 * DoubleCheck.lazy instead of being called. That service is therefore obtained only when the
 * interceptor first calls get() on the Lazy, and that Lazy then reuses it. The configuration and
 * the correlation repository are fetched immediately, and the new object goes through member
 * injection before it is returned.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JaxRsCallableConsumerInterceptor_Factory implements Factory<JaxRsCallableConsumerInterceptor> {
  private final MembersInjector<JaxRsCallableConsumerInterceptor> jaxRsCallableConsumerInterceptorMembersInjector;

  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<JaxRsConfiguration> jaxRsConfigurationProvider;

  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  public JaxRsCallableConsumerInterceptor_Factory(
      MembersInjector<JaxRsCallableConsumerInterceptor> jaxRsCallableConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<JaxRsConfiguration> jaxRsConfigurationProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {
    // These null checks happen only under -ea. Otherwise a null provider is stored unchecked.
    assert jaxRsCallableConsumerInterceptorMembersInjector != null;
    this.jaxRsCallableConsumerInterceptorMembersInjector = jaxRsCallableConsumerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert jaxRsConfigurationProvider != null;
    this.jaxRsConfigurationProvider = jaxRsConfigurationProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
  }

  @Override
  public JaxRsCallableConsumerInterceptor get() {
    // Each get() creates a new Lazy, so the memoized service reference belongs to one interceptor
    // object and is not shared by a Lazy across objects built here.
    return MembersInjectors.injectMembers(
        jaxRsCallableConsumerInterceptorMembersInjector,
        new JaxRsCallableConsumerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            jaxRsConfigurationProvider.get(),
            asyncCorrelationADDRepositoryProvider.get()));
  }

  /**
   * Static shorthand that forwards its arguments unchanged to the constructor.
   */
  public static Factory<JaxRsCallableConsumerInterceptor> create(
      MembersInjector<JaxRsCallableConsumerInterceptor> jaxRsCallableConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<JaxRsConfiguration> jaxRsConfigurationProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {
    return new JaxRsCallableConsumerInterceptor_Factory(
        jaxRsCallableConsumerInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        jaxRsConfigurationProvider,
        asyncCorrelationADDRepositoryProvider);
  }
}
