/*
 * Dagger factory for AsyncAkkaHttpExitStartInterceptor. get() takes one ATEPConstructorArgs from
 * its provider, constructs the interceptor with it and runs the members injector on the result
 * before returning it. Nothing is cached, so each get() call yields a new instance. create() just
 * wraps the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncAkkaHttpExitStartInterceptor_Factory implements Factory<AsyncAkkaHttpExitStartInterceptor> {
  private final MembersInjector<AsyncAkkaHttpExitStartInterceptor> asyncAkkaHttpExitStartInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;

  public AsyncAkkaHttpExitStartInterceptor_Factory(
      MembersInjector<AsyncAkkaHttpExitStartInterceptor> asyncAkkaHttpExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    // These asserts are active only with JVM assertions enabled. Otherwise a null argument
    // surfaces later, inside get().
    assert asyncAkkaHttpExitStartInterceptorMembersInjector != null;
    this.asyncAkkaHttpExitStartInterceptorMembersInjector = asyncAkkaHttpExitStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public AsyncAkkaHttpExitStartInterceptor get() {
    // injectMembers applies field and method injection to the new interceptor and returns that
    // same object.
    return MembersInjectors.injectMembers(
        asyncAkkaHttpExitStartInterceptorMembersInjector,
        new AsyncAkkaHttpExitStartInterceptor(
            argsProvider.get()));
  }

  public static Factory<AsyncAkkaHttpExitStartInterceptor> create(
      MembersInjector<AsyncAkkaHttpExitStartInterceptor> asyncAkkaHttpExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new AsyncAkkaHttpExitStartInterceptor_Factory(
        asyncAkkaHttpExitStartInterceptorMembersInjector,
        argsProvider);
  }
}
