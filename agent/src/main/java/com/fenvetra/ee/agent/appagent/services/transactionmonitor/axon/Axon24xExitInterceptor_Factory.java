/*
 * Dagger factory that creates an Axon24xExitInterceptor from a TransactionMonitoringService
 * provider and an AxonConfiguration provider, then applies the members injector to the new
 * instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Axon24xExitInterceptor_Factory implements Factory<Axon24xExitInterceptor> {
  private final MembersInjector<Axon24xExitInterceptor> axon24xExitInterceptorMembersInjector;

  private final Provider<TransactionMonitoringService> tmsProvider;

  private final Provider<AxonConfiguration> axonConfigurationProvider;

  public Axon24xExitInterceptor_Factory(
      MembersInjector<Axon24xExitInterceptor> axon24xExitInterceptorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<AxonConfiguration> axonConfigurationProvider) {
    // The asserts take effect only with assertions enabled; without them null arguments are
    // accepted.
    assert axon24xExitInterceptorMembersInjector != null;
    this.axon24xExitInterceptorMembersInjector = axon24xExitInterceptorMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert axonConfigurationProvider != null;
    this.axonConfigurationProvider = axonConfigurationProvider;
  }

  @Override
  public Axon24xExitInterceptor get() {
    // Every get() asks both providers for values and builds a new interceptor, so any singleton
    // scope must be applied around this factory.
    return MembersInjectors.injectMembers(
        axon24xExitInterceptorMembersInjector,
        new Axon24xExitInterceptor(tmsProvider.get(), axonConfigurationProvider.get()));
  }

  /**
   * Static shortcut for the constructor, taking the same three arguments in the same order.
   */
  public static Factory<Axon24xExitInterceptor> create(
      MembersInjector<Axon24xExitInterceptor> axon24xExitInterceptorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<AxonConfiguration> axonConfigurationProvider) {
    return new Axon24xExitInterceptor_Factory(
        axon24xExitInterceptorMembersInjector, tmsProvider, axonConfigurationProvider);
  }
}
