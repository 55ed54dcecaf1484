/*
 * Builds MicronautExitConsumerInterceptor instances for Dagger from the members injector and the
 * three providers held in its fields. Each get call constructs a new interceptor. The
 * TransactionMonitoringService provider is wrapped in a DoubleCheck lazy, so that service is
 * resolved only on first use. The repository and the framework identifier are fetched from their
 * providers at once. The finished object then passes through the members injector. The static
 * create method is a shortcut to the constructor with the same arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MicronautExitConsumerInterceptor_Factory implements Factory<MicronautExitConsumerInterceptor> {
  private final MembersInjector<MicronautExitConsumerInterceptor> micronautExitConsumerInterceptorMembersInjector;

  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  private final Provider<MicronautFrameworkIdentifier> micronautFrameworkIdentifierProvider;

  public MicronautExitConsumerInterceptor_Factory(
      MembersInjector<MicronautExitConsumerInterceptor> micronautExitConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<MicronautFrameworkIdentifier> micronautFrameworkIdentifierProvider) {
    // These asserts fire only when the JVM runs with assertions enabled. Without them, a null
    // argument is stored here and fails later, inside get.
    assert micronautExitConsumerInterceptorMembersInjector != null;
    this.micronautExitConsumerInterceptorMembersInjector = micronautExitConsumerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
    assert micronautFrameworkIdentifierProvider != null;
    this.micronautFrameworkIdentifierProvider = micronautFrameworkIdentifierProvider;
  }

  @Override
  public MicronautExitConsumerInterceptor get() {
    // Member injection happens after the constructor returns, so any injected fields are not yet
    // set while the constructor runs.
    return MembersInjectors.injectMembers(
        micronautExitConsumerInterceptorMembersInjector,
        new MicronautExitConsumerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            asyncCorrelationADDRepositoryProvider.get(),
            micronautFrameworkIdentifierProvider.get()));
  }

  public static Factory<MicronautExitConsumerInterceptor> create(
      MembersInjector<MicronautExitConsumerInterceptor> micronautExitConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<MicronautFrameworkIdentifier> micronautFrameworkIdentifierProvider) {
    return new MicronautExitConsumerInterceptor_Factory(micronautExitConsumerInterceptorMembersInjector, transactionMonitoringServiceProvider, asyncCorrelationADDRepositoryProvider, micronautFrameworkIdentifierProvider);
  }
}
