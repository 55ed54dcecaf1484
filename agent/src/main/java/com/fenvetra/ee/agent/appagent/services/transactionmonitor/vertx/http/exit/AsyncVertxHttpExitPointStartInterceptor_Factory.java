/*
 * Builds AsyncVertxHttpExitPointStartInterceptor instances for Dagger. get() takes one
 * ATEPConstructorArgs and one VertxHttpReflectorUtils from the stored providers and passes them to
 * the interceptor's constructor, then runs the members injector over the new object before
 * returning it. The factory keeps no instance of its own, so each get() call yields a fresh
 * interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpReflectorUtils;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncVertxHttpExitPointStartInterceptor_Factory implements Factory<AsyncVertxHttpExitPointStartInterceptor> {
  private final MembersInjector<AsyncVertxHttpExitPointStartInterceptor> asyncVertxHttpExitPointStartInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider;

  public AsyncVertxHttpExitPointStartInterceptor_Factory(
      MembersInjector<AsyncVertxHttpExitPointStartInterceptor> asyncVertxHttpExitPointStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider) {
    // These asserts run only when the JVM has assertions enabled; otherwise a null argument is
    // stored as is and fails later, when get() dereferences it.
    assert asyncVertxHttpExitPointStartInterceptorMembersInjector != null;
    this.asyncVertxHttpExitPointStartInterceptorMembersInjector = asyncVertxHttpExitPointStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert vertxHttpReflectorUtilsProvider != null;
    this.vertxHttpReflectorUtilsProvider = vertxHttpReflectorUtilsProvider;
  }

  @Override
  public AsyncVertxHttpExitPointStartInterceptor get() {
    // The providers are asked on every call. Member injection runs after construction, so injected
    // members are not yet set while the constructor runs.
    return MembersInjectors.injectMembers(
        asyncVertxHttpExitPointStartInterceptorMembersInjector,
        new AsyncVertxHttpExitPointStartInterceptor(argsProvider.get(), vertxHttpReflectorUtilsProvider.get()));
  }

  public static Factory<AsyncVertxHttpExitPointStartInterceptor> create(
      MembersInjector<AsyncVertxHttpExitPointStartInterceptor> asyncVertxHttpExitPointStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider) {
    return new AsyncVertxHttpExitPointStartInterceptor_Factory(
        asyncVertxHttpExitPointStartInterceptorMembersInjector, argsProvider, vertxHttpReflectorUtilsProvider);
  }
}
