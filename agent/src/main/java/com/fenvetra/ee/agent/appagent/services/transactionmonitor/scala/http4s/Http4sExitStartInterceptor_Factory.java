/*
 * Dagger factory that builds a new Http4sExitStartInterceptor on each get(). It passes the
 * provided constructor args and request reflector to the constructor, then runs the members
 * injector on the new object before returning it. create wraps the same three inputs in a new
 * factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Http4sExitStartInterceptor_Factory implements Factory<Http4sExitStartInterceptor> {
  private final MembersInjector<Http4sExitStartInterceptor> http4sExitStartInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<Http4sRequestReflector> http4sRequestReflectorProvider;

  public Http4sExitStartInterceptor_Factory(
      MembersInjector<Http4sExitStartInterceptor> http4sExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<Http4sRequestReflector> http4sRequestReflectorProvider) {
    // These asserts run only with JVM assertions enabled. Without them, a null provider is stored
    // and fails with a NullPointerException at the first get().
    assert http4sExitStartInterceptorMembersInjector != null;
    this.http4sExitStartInterceptorMembersInjector = http4sExitStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert http4sRequestReflectorProvider != null;
    this.http4sRequestReflectorProvider = http4sRequestReflectorProvider;
  }

  @Override
  public Http4sExitStartInterceptor get() {
    // The constructor runs first and members injection second. Values set by injection are not
    // available while the constructor runs.
    return MembersInjectors.injectMembers(
        http4sExitStartInterceptorMembersInjector, new Http4sExitStartInterceptor(argsProvider.get(), http4sRequestReflectorProvider.get()));
  }

  public static Factory<Http4sExitStartInterceptor> create(
      MembersInjector<Http4sExitStartInterceptor> http4sExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<Http4sRequestReflector> http4sRequestReflectorProvider) {
    return new Http4sExitStartInterceptor_Factory(
        http4sExitStartInterceptorMembersInjector, argsProvider, http4sRequestReflectorProvider);
  }
}
