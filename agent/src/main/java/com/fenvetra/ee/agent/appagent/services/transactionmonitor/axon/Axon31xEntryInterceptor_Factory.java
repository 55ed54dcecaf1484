/*
 * Builds Axon31xEntryInterceptor instances for Dagger. Each call to get() asks both providers for
 * fresh values, passes them to the interceptor's constructor, and only then runs the members
 * injector over the new object, so field and method injection always come after construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Axon31xEntryInterceptor_Factory implements Factory<Axon31xEntryInterceptor> {
  private final MembersInjector<Axon31xEntryInterceptor> axon31xEntryInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<AxonConfiguration> configurationProvider;

  public Axon31xEntryInterceptor_Factory(
      MembersInjector<Axon31xEntryInterceptor> axon31xEntryInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AxonConfiguration> configurationProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails later, inside get().
    assert axon31xEntryInterceptorMembersInjector != null;
    this.axon31xEntryInterceptorMembersInjector = axon31xEntryInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
  }

  @Override
  public Axon31xEntryInterceptor get() {
    // The constructor arguments are resolved first, and the members injector then fills the
    // already-built instance. This factory caches nothing, so every call yields a new interceptor.
    return MembersInjectors.injectMembers(
        axon31xEntryInterceptorMembersInjector,
        new Axon31xEntryInterceptor(argsProvider.get(), configurationProvider.get()));
  }

  /**
   * Static entry point that only wraps the constructor; it returns the general Factory type so
   * callers see no more than get().
   */
  public static Factory<Axon31xEntryInterceptor> create(
      MembersInjector<Axon31xEntryInterceptor> axon31xEntryInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AxonConfiguration> configurationProvider) {
    return new Axon31xEntryInterceptor_Factory(
        axon31xEntryInterceptorMembersInjector, argsProvider, configurationProvider);
  }
}
