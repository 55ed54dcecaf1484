/*
 * Supplies AsyncJerseyClientExitStartInterceptor instances to Dagger. get() builds one from an
 * ATEPConstructorArgs taken from the provider, passes it through the members injector and returns
 * it. create merely wraps the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Builds an AsyncJerseyClientExitStartInterceptor from the entry point constructor arguments,
 * then applies members injection.
 */
public final class AsyncJerseyClientExitStartInterceptor_Factory implements Factory<AsyncJerseyClientExitStartInterceptor> {
  private final MembersInjector<AsyncJerseyClientExitStartInterceptor> asyncJerseyClientExitStartInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;

  public AsyncJerseyClientExitStartInterceptor_Factory(
      MembersInjector<AsyncJerseyClientExitStartInterceptor> asyncJerseyClientExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    // These asserts act only when assertions are enabled; otherwise a null provider or injector is
    // kept and fails on the first get().
    assert asyncJerseyClientExitStartInterceptorMembersInjector != null;
    this.asyncJerseyClientExitStartInterceptorMembersInjector = asyncJerseyClientExitStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public AsyncJerseyClientExitStartInterceptor get() {
    // The constructor runs before member injection, so it cannot rely on injected members; they
    // are set afterwards.
    return MembersInjectors.injectMembers(
        asyncJerseyClientExitStartInterceptorMembersInjector,
        new AsyncJerseyClientExitStartInterceptor(argsProvider.get()));
  }

  public static Factory<AsyncJerseyClientExitStartInterceptor> create(
      MembersInjector<AsyncJerseyClientExitStartInterceptor> asyncJerseyClientExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new AsyncJerseyClientExitStartInterceptor_Factory(asyncJerseyClientExitStartInterceptorMembersInjector, argsProvider);
  }
}
