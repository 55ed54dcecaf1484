/*
 * Builds an UninstrumentedClassInterceptor for Dagger. Each get() call takes a BCI engine service
 * and a DebugActionReporter from their providers, constructs a new interceptor with them, and then
 * applies the members injector to it. Whether the interceptor shares one reporter with other
 * consumers depends on the scope of the reporter provider. The static create() method is a
 * shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class UninstrumentedClassInterceptor_Factory implements Factory<UninstrumentedClassInterceptor> {
  private final MembersInjector<UninstrumentedClassInterceptor> uninstrumentedClassInterceptorMembersInjector;

  private final Provider<IBCIEngineService> bciEngineServiceProvider;

  private final Provider<DebugActionReporter> reporterProvider;

  public UninstrumentedClassInterceptor_Factory(
      MembersInjector<UninstrumentedClassInterceptor> uninstrumentedClassInterceptorMembersInjector,
      Provider<IBCIEngineService> bciEngineServiceProvider,
      Provider<DebugActionReporter> reporterProvider) {
    // These asserts only run when assertions are enabled. Otherwise a null provider is accepted
    // here and fails later, inside get().
    assert uninstrumentedClassInterceptorMembersInjector != null;
    this.uninstrumentedClassInterceptorMembersInjector =
        uninstrumentedClassInterceptorMembersInjector;
    assert bciEngineServiceProvider != null;
    this.bciEngineServiceProvider = bciEngineServiceProvider;
    assert reporterProvider != null;
    this.reporterProvider = reporterProvider;
  }

  @Override
  public UninstrumentedClassInterceptor get() {
    // Both providers are consulted on every get() call, so each interceptor receives whatever
    // instances they return at that moment.
    return MembersInjectors.injectMembers(
        uninstrumentedClassInterceptorMembersInjector,
        new UninstrumentedClassInterceptor(bciEngineServiceProvider.get(), reporterProvider.get()));
  }

  /**
   * The arguments are passed through unchanged to the constructor, in the same order.
   */
  public static Factory<UninstrumentedClassInterceptor> create(
      MembersInjector<UninstrumentedClassInterceptor> uninstrumentedClassInterceptorMembersInjector,
      Provider<IBCIEngineService> bciEngineServiceProvider,
      Provider<DebugActionReporter> reporterProvider) {
    return new UninstrumentedClassInterceptor_Factory(
        uninstrumentedClassInterceptorMembersInjector,
        bciEngineServiceProvider,
        reporterProvider);
  }
}
