/*
 * Dagger factory for AsyncVertxHttpExitPointEndInterceptor. It holds one provider per constructor
 * argument plus a members injector. Each get() pulls a fresh value from every provider, constructs
 * the interceptor and then runs member injection on it. The static create method builds the
 * factory from the same six inputs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpReflectorUtils;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncVertxHttpExitPointEndInterceptor_Factory implements Factory<AsyncVertxHttpExitPointEndInterceptor> {
  /**
   * Applied after construction to fill any members marked for injection on the interceptor.
   */
  private final MembersInjector<AsyncVertxHttpExitPointEndInterceptor>
      asyncVertxHttpExitPointEndInterceptorMembersInjector;
  private final Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public AsyncVertxHttpExitPointEndInterceptor_Factory(
      MembersInjector<AsyncVertxHttpExitPointEndInterceptor>
          asyncVertxHttpExitPointEndInterceptorMembersInjector,
      Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These checks run only when assertions are enabled; without them, a null provider surfaces
    // later as a NullPointerException inside get().
    assert asyncVertxHttpExitPointEndInterceptorMembersInjector != null;
    this.asyncVertxHttpExitPointEndInterceptorMembersInjector =
        asyncVertxHttpExitPointEndInterceptorMembersInjector;
    assert vertxHttpReflectorUtilsProvider != null;
    this.vertxHttpReflectorUtilsProvider = vertxHttpReflectorUtilsProvider;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public AsyncVertxHttpExitPointEndInterceptor get() {
    // Provider values are fetched in the constructor's parameter order: reflector utils,
    // constructor args, registration info registry, registrar, scrubber. Nothing is cached, so
    // every call returns a new interceptor with injection applied.
    return MembersInjectors.injectMembers(
        asyncVertxHttpExitPointEndInterceptorMembersInjector,
        new AsyncVertxHttpExitPointEndInterceptor(
            vertxHttpReflectorUtilsProvider.get(),
            argsProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            exitADDRegistrarProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Returns a new factory that holds the given providers without calling them yet.
   */
  public static Factory<AsyncVertxHttpExitPointEndInterceptor> create(
      MembersInjector<AsyncVertxHttpExitPointEndInterceptor>
          asyncVertxHttpExitPointEndInterceptorMembersInjector,
      Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new AsyncVertxHttpExitPointEndInterceptor_Factory(
        asyncVertxHttpExitPointEndInterceptorMembersInjector,
        vertxHttpReflectorUtilsProvider,
        argsProvider,
        asyncExitADDRegInfoRegistryProvider,
        exitADDRegistrarProvider,
        sensitiveDataScrubberProvider);
  }
}
