/*
 * Creates RibbonErrorInterceptor instances for Dagger. Each get() asks the provider for
 * constructor arguments, builds the interceptor and runs the members injector on it; create is a
 * static alternative to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class RibbonErrorInterceptor_Factory implements Factory<RibbonErrorInterceptor> {
  private final MembersInjector<RibbonErrorInterceptor> ribbonErrorInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;

  public RibbonErrorInterceptor_Factory(
      MembersInjector<RibbonErrorInterceptor> ribbonErrorInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    // These null checks are active only when JVM assertions are enabled.
    assert ribbonErrorInterceptorMembersInjector != null;
    this.ribbonErrorInterceptorMembersInjector = ribbonErrorInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public RibbonErrorInterceptor get() {
    // The arguments are requested from the provider on every get(), and the injected instance
    // itself is returned.
    return MembersInjectors.injectMembers(
        ribbonErrorInterceptorMembersInjector, new RibbonErrorInterceptor(argsProvider.get()));
  }

  public static Factory<RibbonErrorInterceptor> create(
      MembersInjector<RibbonErrorInterceptor> ribbonErrorInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    // Equivalent to calling the constructor directly.
    return new RibbonErrorInterceptor_Factory(ribbonErrorInterceptorMembersInjector, argsProvider);
  }
}
