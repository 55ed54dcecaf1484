/*
 * Dagger factory for VertxHttpExitInterceptor. The constructor stores six providers plus a members
 * injector. get() asks each provider for one instance, passes them in the interceptor's
 * constructor order, then applies member injection to the new object. The
 * AsyncExitADDRegInfoRegistry is needed only during that construction, because the interceptor
 * reads its Vert.x registration info once in its constructor and keeps no reference to the
 * registry. No instance is cached, so each get() produces a separate interceptor; create is a
 * static shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpReflectorUtils;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class VertxHttpExitInterceptor_Factory implements Factory<VertxHttpExitInterceptor> {
  private final MembersInjector<VertxHttpExitInterceptor> vertxHttpExitInterceptorMembersInjector;

  private final Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider;

  private final Provider<VertxHttpConfiguration> configurationProvider;

  /**
   * Needed only while an interceptor is being built; the interceptor keeps the registration info
   * it reads from the registry, not the registry itself.
   */
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

  private final Provider<TxCorrelator> txCorrelatorProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public VertxHttpExitInterceptor_Factory(
      MembersInjector<VertxHttpExitInterceptor> vertxHttpExitInterceptorMembersInjector,
      Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider,
      Provider<VertxHttpConfiguration> configurationProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These checks run only with assertions enabled; otherwise a null provider is stored and fails
    // with an exception on the first get().
    assert vertxHttpExitInterceptorMembersInjector != null;
    this.vertxHttpExitInterceptorMembersInjector = vertxHttpExitInterceptorMembersInjector;
    assert vertxHttpReflectorUtilsProvider != null;
    this.vertxHttpReflectorUtilsProvider = vertxHttpReflectorUtilsProvider;
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public VertxHttpExitInterceptor get() {
    // Java evaluates the arguments left to right, so the providers are called in the listed order.
    // If one throws, no interceptor is built and the instances already obtained are dropped.
    return MembersInjectors.injectMembers(
        vertxHttpExitInterceptorMembersInjector,
        new VertxHttpExitInterceptor(
            vertxHttpReflectorUtilsProvider.get(),
            configurationProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            exitADDRegistrarProvider.get(),
            txCorrelatorProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * All six provider types differ, so passing them here in the wrong order would fail to compile
   * rather than silently swap dependencies.
   */
  public static Factory<VertxHttpExitInterceptor> create(
      MembersInjector<VertxHttpExitInterceptor> vertxHttpExitInterceptorMembersInjector,
      Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider,
      Provider<VertxHttpConfiguration> configurationProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new VertxHttpExitInterceptor_Factory(
        vertxHttpExitInterceptorMembersInjector,
        vertxHttpReflectorUtilsProvider,
        configurationProvider,
        asyncExitADDRegInfoRegistryProvider,
        exitADDRegistrarProvider,
        txCorrelatorProvider,
        sensitiveDataScrubberProvider);
  }
}
