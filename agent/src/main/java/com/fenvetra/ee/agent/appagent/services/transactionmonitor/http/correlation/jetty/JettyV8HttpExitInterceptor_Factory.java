/*
 * Builds JettyV8HttpExitInterceptor instances for Dagger dependency injection. The factory keeps
 * one Provider for each constructor argument, plus a MembersInjector. Each get() call draws one
 * value from every provider and passes them to the interceptor constructor in a fixed order. It
 * then runs members injection on the new object before returning it. create() is a static shortcut
 * to the constructor, so both paths yield an identical factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JettyV8HttpExitInterceptor_Factory implements Factory<JettyV8HttpExitInterceptor> {
  /**
   * Applied after construction in get(), so any field or method injection on the interceptor sees
   * an object that is already constructed.
   */
  private final MembersInjector<JettyV8HttpExitInterceptor> jettyV8HttpExitInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

  private final Provider<TxCorrelator> txCorrelatorProvider;

  private final Provider<JettyReflector> jettyReflectorProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  /**
   * The asserts below run only when the JVM has assertions enabled. With them off, a null provider
   * is stored as is and surfaces only later, when get() dereferences it.
   */
  public JettyV8HttpExitInterceptor_Factory(
      MembersInjector<JettyV8HttpExitInterceptor> jettyV8HttpExitInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<JettyReflector> jettyReflectorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    assert jettyV8HttpExitInterceptorMembersInjector != null;
    this.jettyV8HttpExitInterceptorMembersInjector = jettyV8HttpExitInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
    assert jettyReflectorProvider != null;
    this.jettyReflectorProvider = jettyReflectorProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public JettyV8HttpExitInterceptor get() {
    // The factory caches nothing: every call builds a fresh interceptor and asks each provider
    // again, so whether arguments are shared between calls depends only on how each provider is
    // bound. The arguments follow the constructor's parameter list, from args first to the
    // scrubber last.
    return MembersInjectors.injectMembers(
        jettyV8HttpExitInterceptorMembersInjector,
        new JettyV8HttpExitInterceptor(
            argsProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            exitADDRegistrarProvider.get(),
            txCorrelatorProvider.get(),
            jettyReflectorProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Gives the same result as calling the constructor directly, but typed as the Factory interface
   * rather than the concrete class.
   */
  public static Factory<JettyV8HttpExitInterceptor> create(
      MembersInjector<JettyV8HttpExitInterceptor> jettyV8HttpExitInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<JettyReflector> jettyReflectorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new JettyV8HttpExitInterceptor_Factory(
        jettyV8HttpExitInterceptorMembersInjector,
        argsProvider,
        asyncExitADDRegInfoRegistryProvider,
        exitADDRegistrarProvider,
        txCorrelatorProvider,
        jettyReflectorProvider,
        sensitiveDataScrubberProvider);
  }
}
