/*
 * Dagger factory for Oc4JWSClientInterceptor. Each get() takes constructor arguments and a backend
 * resolver from their providers, builds a new interceptor, and runs the members injector on it
 * before returning it. Whether the resolver is shared between interceptors depends on what its
 * provider returns.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Oc4JWSClientInterceptor_Factory implements Factory<Oc4JWSClientInterceptor> {
  private final MembersInjector<Oc4JWSClientInterceptor> oc4JWSClientInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<Oc4JWSBackendResolver> oc4JWSBackendResolverProvider;

  public Oc4JWSClientInterceptor_Factory(
      MembersInjector<Oc4JWSClientInterceptor> oc4JWSClientInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<Oc4JWSBackendResolver> oc4JWSBackendResolverProvider) {
    // These null checks are enforced only when JVM assertions are enabled.
    assert oc4JWSClientInterceptorMembersInjector != null;
    this.oc4JWSClientInterceptorMembersInjector = oc4JWSClientInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert oc4JWSBackendResolverProvider != null;
    this.oc4JWSBackendResolverProvider = oc4JWSBackendResolverProvider;
  }

  @Override
  public Oc4JWSClientInterceptor get() {
    // The providers are queried in argument order, args before resolver, on every call.
    return MembersInjectors.injectMembers(
        oc4JWSClientInterceptorMembersInjector,
        new Oc4JWSClientInterceptor(argsProvider.get(), oc4JWSBackendResolverProvider.get()));
  }

  public static Factory<Oc4JWSClientInterceptor> create(
      MembersInjector<Oc4JWSClientInterceptor> oc4JWSClientInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<Oc4JWSBackendResolver> oc4JWSBackendResolverProvider) {
    return new Oc4JWSClientInterceptor_Factory(
        oc4JWSClientInterceptorMembersInjector, argsProvider, oc4JWSBackendResolverProvider);
  }
}
