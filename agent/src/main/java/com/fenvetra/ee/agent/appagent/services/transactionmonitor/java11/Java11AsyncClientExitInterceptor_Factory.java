/*
 * Builds Java11AsyncClientExitInterceptor objects for Dagger injection. The constructor keeps one
 * members injector and five providers. Each get() call asks every provider for a value and passes
 * the values, in a fixed order, to the interceptor constructor. It then runs the members injector
 * on the new object before returning it. No instance is cached here, so each get() produces a new
 * interceptor; create is a static shorthand for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Java11AsyncClientExitInterceptor_Factory implements Factory<Java11AsyncClientExitInterceptor> {
  private final MembersInjector<Java11AsyncClientExitInterceptor> java11AsyncClientExitInterceptorMembersInjector;

  private final Provider<TxCorrelator> txCorrelatorProvider;

  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<Java11AsyncClientReflectorUtils> java11AsyncClientReflectorUtilsProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  /**
   * The null checks are Java assert statements, so they only run with assertions enabled.
   * Otherwise a null is stored as is, and the failure shows up later, when get() dereferences it.
   */
  public Java11AsyncClientExitInterceptor_Factory(
      MembersInjector<Java11AsyncClientExitInterceptor> java11AsyncClientExitInterceptorMembersInjector,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<Java11AsyncClientReflectorUtils> java11AsyncClientReflectorUtilsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    assert java11AsyncClientExitInterceptorMembersInjector != null;
    this.java11AsyncClientExitInterceptorMembersInjector =
        java11AsyncClientExitInterceptorMembersInjector;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert java11AsyncClientReflectorUtilsProvider != null;
    this.java11AsyncClientReflectorUtilsProvider = java11AsyncClientReflectorUtilsProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public Java11AsyncClientExitInterceptor get() {
    // Construction comes first and member injection second, so injected fields are still unset
    // while the interceptor constructor body runs. The provider values are fetched left to right,
    // in parameter order, and each is fetched anew on every call.
    return MembersInjectors.injectMembers(
        java11AsyncClientExitInterceptorMembersInjector,
        new Java11AsyncClientExitInterceptor(
            txCorrelatorProvider.get(),
            exitADDRegistrarProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            java11AsyncClientReflectorUtilsProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Builds exactly what the public constructor would build from the same six arguments, including
   * the same assertion checks.
   */
  public static Factory<Java11AsyncClientExitInterceptor> create(
      MembersInjector<Java11AsyncClientExitInterceptor> java11AsyncClientExitInterceptorMembersInjector,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<Java11AsyncClientReflectorUtils> java11AsyncClientReflectorUtilsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new Java11AsyncClientExitInterceptor_Factory(
        java11AsyncClientExitInterceptorMembersInjector,
        txCorrelatorProvider,
        exitADDRegistrarProvider,
        asyncExitADDRegInfoRegistryProvider,
        java11AsyncClientReflectorUtilsProvider,
        sensitiveDataScrubberProvider);
  }
}
