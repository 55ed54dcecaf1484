/*
 * Builds JettyV8AsyncHttpExitEndInterceptor for Dagger from a members injector and one Provider
 * per constructor argument. Each get call pulls a fresh value from every provider and calls the
 * constructor with them in its parameter order. It then runs member injection on the new object.
 * No instance is cached here, so each get call returns a new interceptor.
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

public final class JettyV8AsyncHttpExitEndInterceptor_Factory implements Factory<JettyV8AsyncHttpExitEndInterceptor> {

  /**
   * Applied after construction to the interceptor's injectable members, through
   * MembersInjectors.injectMembers.
   */
  private final MembersInjector<JettyV8AsyncHttpExitEndInterceptor>
      jettyV8AsyncHttpExitEndInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
  private final Provider<JettyReflector> jettyReflectorProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public JettyV8AsyncHttpExitEndInterceptor_Factory(
      MembersInjector<JettyV8AsyncHttpExitEndInterceptor>
          jettyV8AsyncHttpExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<JettyReflector> jettyReflectorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These checks run only when assertions are enabled with -ea; otherwise a null provider is
    // stored and shows up as a NullPointerException when get calls it.
    assert jettyV8AsyncHttpExitEndInterceptorMembersInjector != null;
    this.jettyV8AsyncHttpExitEndInterceptorMembersInjector =
        jettyV8AsyncHttpExitEndInterceptorMembersInjector;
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
  public JettyV8AsyncHttpExitEndInterceptor get() {
    // The provider order must match the constructor: args, registry, registrar, reflector,
    // scrubber. Each provider's get runs once per call.
    return MembersInjectors.injectMembers(
        jettyV8AsyncHttpExitEndInterceptorMembersInjector,
        new JettyV8AsyncHttpExitEndInterceptor(
            argsProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            exitADDRegistrarProvider.get(),
            jettyReflectorProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Static entry point that returns a new factory over the given injector and providers, with the
   * same null checks as the constructor.
   */
  public static Factory<JettyV8AsyncHttpExitEndInterceptor> create(
      MembersInjector<JettyV8AsyncHttpExitEndInterceptor>
          jettyV8AsyncHttpExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<JettyReflector> jettyReflectorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new JettyV8AsyncHttpExitEndInterceptor_Factory(
        jettyV8AsyncHttpExitEndInterceptorMembersInjector,
        argsProvider,
        asyncExitADDRegInfoRegistryProvider,
        exitADDRegistrarProvider,
        jettyReflectorProvider,
        sensitiveDataScrubberProvider);
  }
}
