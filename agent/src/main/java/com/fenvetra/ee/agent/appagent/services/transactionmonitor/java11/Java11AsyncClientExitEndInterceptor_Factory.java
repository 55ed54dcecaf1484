/*
 * Dagger factory for Java11AsyncClientExitEndInterceptor. It stores one Provider per constructor
 * argument plus a members injector. On each get call it pulls a value from every provider in
 * constructor order, constructs the interceptor, then runs member injection on it. The factory
 * caches nothing, so every get call builds a new instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * create and the public constructor produce equivalent factories.
 */
public final class Java11AsyncClientExitEndInterceptor_Factory
    implements Factory<Java11AsyncClientExitEndInterceptor> {
  /**
   * Applied to each newly constructed interceptor to fill any injected fields or methods.
   */
  private final MembersInjector<Java11AsyncClientExitEndInterceptor>
      java11AsyncClientExitEndInterceptorMembersInjector;

  /**
   * Providers are held rather than their values, so arguments are fetched at each get call, not
   * when the factory is built.
   */
  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

  private final Provider<Java11AsyncClientReflectorUtils>
      java11AsyncClientReflectorUtilsProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public Java11AsyncClientExitEndInterceptor_Factory(
      MembersInjector<Java11AsyncClientExitEndInterceptor>
          java11AsyncClientExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<Java11AsyncClientReflectorUtils> java11AsyncClientReflectorUtilsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These asserts run only when the JVM enables assertions. Otherwise a null provider is stored
    // without any check.
    assert java11AsyncClientExitEndInterceptorMembersInjector != null;
    this.java11AsyncClientExitEndInterceptorMembersInjector =
        java11AsyncClientExitEndInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert java11AsyncClientReflectorUtilsProvider != null;
    this.java11AsyncClientReflectorUtilsProvider = java11AsyncClientReflectorUtilsProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public Java11AsyncClientExitEndInterceptor get() {
    // Arguments are fetched in the constructor's parameter order. injectMembers returns the same
    // instance after injecting it.
    return MembersInjectors.injectMembers(
        java11AsyncClientExitEndInterceptorMembersInjector,
        new Java11AsyncClientExitEndInterceptor(
            argsProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            exitADDRegistrarProvider.get(),
            java11AsyncClientReflectorUtilsProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Static shortcut that passes its arguments unchanged, in the same order, to the constructor.
   */
  public static Factory<Java11AsyncClientExitEndInterceptor> create(
      MembersInjector<Java11AsyncClientExitEndInterceptor>
          java11AsyncClientExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<Java11AsyncClientReflectorUtils> java11AsyncClientReflectorUtilsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new Java11AsyncClientExitEndInterceptor_Factory(
        java11AsyncClientExitEndInterceptorMembersInjector,
        argsProvider,
        asyncExitADDRegInfoRegistryProvider,
        exitADDRegistrarProvider,
        java11AsyncClientReflectorUtilsProvider,
        sensitiveDataScrubberProvider);
  }
}
