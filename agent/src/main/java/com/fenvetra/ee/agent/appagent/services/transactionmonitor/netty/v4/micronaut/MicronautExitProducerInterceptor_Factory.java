/*
 * Builds MicronautExitProducerInterceptor instances for Dagger from a members injector and two
 * providers. Each get call creates a new interceptor. Its TransactionMonitoringService arrives as
 * a DoubleCheck lazy, resolved on first use, while the framework identifier is fetched from its
 * provider immediately. The result then goes through member injection. The static create method
 * just forwards its arguments to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MicronautExitProducerInterceptor_Factory implements Factory<MicronautExitProducerInterceptor> {
  private final MembersInjector<MicronautExitProducerInterceptor> micronautExitProducerInterceptorMembersInjector;

  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<MicronautFrameworkIdentifier> micronautFrameworkIdentifierProvider;

  public MicronautExitProducerInterceptor_Factory(
      MembersInjector<MicronautExitProducerInterceptor> micronautExitProducerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<MicronautFrameworkIdentifier> micronautFrameworkIdentifierProvider) {
    // These checks run only with JVM assertions enabled. Otherwise a null provider is kept and
    // causes a failure the first time get runs.
    assert micronautExitProducerInterceptorMembersInjector != null;
    this.micronautExitProducerInterceptorMembersInjector = micronautExitProducerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert micronautFrameworkIdentifierProvider != null;
    this.micronautFrameworkIdentifierProvider = micronautFrameworkIdentifierProvider;
  }

  @Override
  public MicronautExitProducerInterceptor get() {
    // The interceptor is fully constructed first, and only then are its injectable members filled
    // in by the members injector.
    return MembersInjectors.injectMembers(
        micronautExitProducerInterceptorMembersInjector,
        new MicronautExitProducerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            micronautFrameworkIdentifierProvider.get()));
  }

  public static Factory<MicronautExitProducerInterceptor> create(
      MembersInjector<MicronautExitProducerInterceptor> micronautExitProducerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<MicronautFrameworkIdentifier> micronautFrameworkIdentifierProvider) {
    return new MicronautExitProducerInterceptor_Factory(micronautExitProducerInterceptorMembersInjector, transactionMonitoringServiceProvider, micronautFrameworkIdentifierProvider);
  }
}
