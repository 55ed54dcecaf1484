/*
 * Builds JettyV9AsyncHttpExitEndInterceptor instances for Dagger. It holds a provider for each of
 * the interceptor's five constructor arguments, plus a MembersInjector. get() draws one value from
 * each provider, constructs the interceptor with them in constructor order, and then runs members
 * injection on it. create() wraps the constructor so callers can hold the result as a Factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JettyV9AsyncHttpExitEndInterceptor_Factory implements Factory<JettyV9AsyncHttpExitEndInterceptor> {
  /**
   * Runs after construction in get(), so injected members are set on an object whose constructor
   * has already read the registry's Jetty registration info.
   */
  private final MembersInjector<JettyV9AsyncHttpExitEndInterceptor> jettyV9AsyncHttpExitEndInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

  private final Provider<JettyReflector> jettyReflectorProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  /**
   * Each assert guards one argument, but only when JVM assertions are enabled. With them off, a
   * null provider is stored silently and fails only when get() calls it.
   */
  public JettyV9AsyncHttpExitEndInterceptor_Factory(
      MembersInjector<JettyV9AsyncHttpExitEndInterceptor>
          jettyV9AsyncHttpExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<JettyReflector> jettyReflectorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    assert jettyV9AsyncHttpExitEndInterceptorMembersInjector != null;
    this.jettyV9AsyncHttpExitEndInterceptorMembersInjector =
        jettyV9AsyncHttpExitEndInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert jettyReflectorProvider != null;
    this.jettyReflectorProvider = jettyReflectorProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public JettyV9AsyncHttpExitEndInterceptor get() {
    // No caching happens here: each call creates a new interceptor and calls every provider again.
    // The registry provider's value is used only while the constructor reads its Jetty
    // registration info.
    return MembersInjectors.injectMembers(
        jettyV9AsyncHttpExitEndInterceptorMembersInjector,
        new JettyV9AsyncHttpExitEndInterceptor(
            argsProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            exitADDRegistrarProvider.get(),
            jettyReflectorProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Static form of the constructor that returns the Factory interface; the arguments pass through
   * unchanged and in the same order.
   */
  public static Factory<JettyV9AsyncHttpExitEndInterceptor> create(
      MembersInjector<JettyV9AsyncHttpExitEndInterceptor>
          jettyV9AsyncHttpExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<JettyReflector> jettyReflectorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new JettyV9AsyncHttpExitEndInterceptor_Factory(
        jettyV9AsyncHttpExitEndInterceptorMembersInjector,
        argsProvider,
        asyncExitADDRegInfoRegistryProvider,
        exitADDRegistrarProvider,
        jettyReflectorProvider,
        sensitiveDataScrubberProvider);
  }
}
