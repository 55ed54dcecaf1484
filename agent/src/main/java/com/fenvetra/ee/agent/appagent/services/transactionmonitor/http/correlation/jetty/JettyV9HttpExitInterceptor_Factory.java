/*
 * Dagger factory for JettyV9HttpExitInterceptor. It holds one provider per constructor dependency
 * plus a members injector. Each get() call constructs a new interceptor from freshly requested
 * dependencies and then runs members injection on it. The static create method only forwards its
 * arguments to the constructor.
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

public final class JettyV9HttpExitInterceptor_Factory implements Factory<JettyV9HttpExitInterceptor> {
  /**
   * Applied in get() after the constructor has run, so any field or method injection on the
   * interceptor happens on the fully constructed object.
   */
  private final MembersInjector<JettyV9HttpExitInterceptor> jettyV9HttpExitInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider;

  private final Provider<TxCorrelator> txCorrelatorProvider;

  private final Provider<JettyReflector> jettyReflectorProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public JettyV9HttpExitInterceptor_Factory(
      MembersInjector<JettyV9HttpExitInterceptor> jettyV9HttpExitInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<JettyReflector> jettyReflectorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    // These null checks run only when the JVM has assertions enabled with -ea. Otherwise a null
    // provider is stored and fails with a NullPointerException only when get() dereferences it.
    assert jettyV9HttpExitInterceptorMembersInjector != null;
    this.jettyV9HttpExitInterceptorMembersInjector = jettyV9HttpExitInterceptorMembersInjector;  
    assert argsProvider != null;
    this.argsProvider = argsProvider;  
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;  
    assert asyncExitADDRegistrarProvider != null;
    this.asyncExitADDRegistrarProvider = asyncExitADDRegistrarProvider;  
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;  
    assert jettyReflectorProvider != null;
    this.jettyReflectorProvider = jettyReflectorProvider;  
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  /**
   * Nothing is cached here, and every call builds a new instance, so any single-instance behaviour
   * must come from the component using this factory. Arguments follow the constructor order: args,
   * registry, registrar, correlator, reflector, scrubber.
   */
  @Override
  public JettyV9HttpExitInterceptor get() {    return MembersInjectors.injectMembers(jettyV9HttpExitInterceptorMembersInjector, new JettyV9HttpExitInterceptor(argsProvider.get(), asyncExitADDRegInfoRegistryProvider.get(), asyncExitADDRegistrarProvider.get(), txCorrelatorProvider.get(), jettyReflectorProvider.get(), sensitiveDataScrubberProvider.get()));  }

  /**
   * Takes the same parameters in the same order as the constructor and returns the factory typed
   * as Factory.
   */
  public static Factory<JettyV9HttpExitInterceptor> create(
      MembersInjector<JettyV9HttpExitInterceptor> jettyV9HttpExitInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<JettyReflector> jettyReflectorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    return new JettyV9HttpExitInterceptor_Factory(jettyV9HttpExitInterceptorMembersInjector, argsProvider, asyncExitADDRegInfoRegistryProvider, asyncExitADDRegistrarProvider, txCorrelatorProvider, jettyReflectorProvider, sensitiveDataScrubberProvider);  }
}
