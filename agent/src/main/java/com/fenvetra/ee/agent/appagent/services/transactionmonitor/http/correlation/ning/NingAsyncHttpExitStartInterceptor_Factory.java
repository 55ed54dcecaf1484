/*
 * Dagger factory for the start interceptor. get() reads the ATEPConstructorArgs provider, builds a
 * new NingAsyncHttpExitStartInterceptor from it, and runs the members injector on that object
 * before returning it. create() is a static wrapper around the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class NingAsyncHttpExitStartInterceptor_Factory implements Factory<NingAsyncHttpExitStartInterceptor> {
  private final MembersInjector<NingAsyncHttpExitStartInterceptor> ningAsyncHttpExitStartInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;

  public NingAsyncHttpExitStartInterceptor_Factory(
      MembersInjector<NingAsyncHttpExitStartInterceptor> ningAsyncHttpExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    // Checked only when assertions are enabled; otherwise a null value here shows up as a
    // NullPointerException on the first get().
    assert ningAsyncHttpExitStartInterceptorMembersInjector != null;
    this.ningAsyncHttpExitStartInterceptorMembersInjector = ningAsyncHttpExitStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public NingAsyncHttpExitStartInterceptor get() {
    // Nothing is cached here: each get() call queries the provider again and builds another
    // instance.
    return MembersInjectors.injectMembers(
        ningAsyncHttpExitStartInterceptorMembersInjector,
        new NingAsyncHttpExitStartInterceptor(
            argsProvider.get()));
  }

  public static Factory<NingAsyncHttpExitStartInterceptor> create(
      MembersInjector<NingAsyncHttpExitStartInterceptor> ningAsyncHttpExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new NingAsyncHttpExitStartInterceptor_Factory(
        ningAsyncHttpExitStartInterceptorMembersInjector, argsProvider);
  }
}
