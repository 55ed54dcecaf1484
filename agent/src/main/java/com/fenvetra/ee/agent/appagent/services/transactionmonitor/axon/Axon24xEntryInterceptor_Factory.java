/*
 * Dagger factory that builds an Axon24xEntryInterceptor from providers of its two constructor
 * arguments and then runs the members injector on it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Axon24xEntryInterceptor_Factory implements Factory<Axon24xEntryInterceptor> {
  private final MembersInjector<Axon24xEntryInterceptor> axon24xEntryInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<AxonConfiguration> configurationProvider;

  public Axon24xEntryInterceptor_Factory(
      MembersInjector<Axon24xEntryInterceptor> axon24xEntryInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AxonConfiguration> configurationProvider) {
    // These null checks run only when Java assertions are enabled; otherwise the values are stored
    // as given.
    assert axon24xEntryInterceptorMembersInjector != null;
    this.axon24xEntryInterceptorMembersInjector = axon24xEntryInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
  }

  @Override
  public Axon24xEntryInterceptor get() {
    // Each get() pulls fresh values from both providers and constructs a new interceptor, so
    // single-instance behaviour has to come from whatever wraps this factory.
    return MembersInjectors.injectMembers(
        axon24xEntryInterceptorMembersInjector,
        new Axon24xEntryInterceptor(argsProvider.get(), configurationProvider.get()));
  }

  /**
   * Static entry point equivalent to calling the constructor with the same three arguments.
   */
  public static Factory<Axon24xEntryInterceptor> create(
      MembersInjector<Axon24xEntryInterceptor> axon24xEntryInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AxonConfiguration> configurationProvider) {
    return new Axon24xEntryInterceptor_Factory(
        axon24xEntryInterceptorMembersInjector, argsProvider, configurationProvider);
  }
}
