/*
 * Builds JaxRsCallableProducerInterceptor objects for Dagger. Each get() wraps the
 * TransactionMonitoringService provider in a new DoubleCheck.lazy, so that service is looked up
 * only when first needed. It fetches the configuration right away, constructs the interceptor and
 * then runs the members injector on it. The static create method simply forwards to the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JaxRsCallableProducerInterceptor_Factory implements Factory<JaxRsCallableProducerInterceptor> {
  private final MembersInjector<JaxRsCallableProducerInterceptor> jaxRsCallableProducerInterceptorMembersInjector;

  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<JaxRsConfiguration> jaxRsConfigurationProvider;

  public JaxRsCallableProducerInterceptor_Factory(
      MembersInjector<JaxRsCallableProducerInterceptor> jaxRsCallableProducerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<JaxRsConfiguration> jaxRsConfigurationProvider) {
    // These asserts only run with assertions enabled. Otherwise null values are stored as given.
    assert jaxRsCallableProducerInterceptorMembersInjector != null;
    this.jaxRsCallableProducerInterceptorMembersInjector = jaxRsCallableProducerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert jaxRsConfigurationProvider != null;
    this.jaxRsConfigurationProvider = jaxRsConfigurationProvider;
  }

  @Override
  public JaxRsCallableProducerInterceptor get() {
    // Construction comes before member injection. The configuration provider is asked once per
    // get() call.
    return MembersInjectors.injectMembers(
        jaxRsCallableProducerInterceptorMembersInjector,
        new JaxRsCallableProducerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider), jaxRsConfigurationProvider.get()));
  }

  public static Factory<JaxRsCallableProducerInterceptor> create(
      MembersInjector<JaxRsCallableProducerInterceptor> jaxRsCallableProducerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<JaxRsConfiguration> jaxRsConfigurationProvider) {
    return new JaxRsCallableProducerInterceptor_Factory(
        jaxRsCallableProducerInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        jaxRsConfigurationProvider);
  }
}
