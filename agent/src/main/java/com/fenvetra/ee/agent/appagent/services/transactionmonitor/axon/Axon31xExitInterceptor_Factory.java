/*
 * Builds Axon31xExitInterceptor instances for Dagger. get() draws a TransactionMonitoringService
 * and an AxonConfiguration from their providers, constructs the interceptor with them, and then
 * applies the members injector to the finished object before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Axon31xExitInterceptor_Factory implements Factory<Axon31xExitInterceptor> {
  private final MembersInjector<Axon31xExitInterceptor> axon31xExitInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> tmsProvider;
  private final Provider<AxonConfiguration> axonConfigurationProvider;

  public Axon31xExitInterceptor_Factory(
      MembersInjector<Axon31xExitInterceptor> axon31xExitInterceptorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<AxonConfiguration> axonConfigurationProvider) {
    // These checks run only with assertions enabled; without them a null provider fails later,
    // when get() dereferences it.
    assert axon31xExitInterceptorMembersInjector != null;
    this.axon31xExitInterceptorMembersInjector = axon31xExitInterceptorMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert axonConfigurationProvider != null;
    this.axonConfigurationProvider = axonConfigurationProvider;
  }

  @Override
  public Axon31xExitInterceptor get() {
    // Each call builds a new interceptor. The constructor runs before member injection, so any
    // injected fields are still unset while the constructor executes.
    return MembersInjectors.injectMembers(
        axon31xExitInterceptorMembersInjector,
        new Axon31xExitInterceptor(tmsProvider.get(), axonConfigurationProvider.get()));
  }

  /**
   * Thin static wrapper over the constructor that exposes only the Factory interface.
   */
  public static Factory<Axon31xExitInterceptor> create(
      MembersInjector<Axon31xExitInterceptor> axon31xExitInterceptorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<AxonConfiguration> axonConfigurationProvider) {
    return new Axon31xExitInterceptor_Factory(
        axon31xExitInterceptorMembersInjector, tmsProvider, axonConfigurationProvider);
  }
}
