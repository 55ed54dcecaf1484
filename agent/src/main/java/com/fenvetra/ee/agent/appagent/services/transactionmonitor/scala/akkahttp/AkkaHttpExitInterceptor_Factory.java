/*
 * Builds AkkaHttpExitInterceptor instances for dependency injection from one Provider per
 * constructor parameter plus a MembersInjector. The constructor only checks and stores these.
 * get() resolves every provider and constructs a brand-new interceptor on each call, so this
 * factory keeps no instance of its own; reusing a single interceptor has to be arranged by
 * whatever holds the factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AkkaHttpExitInterceptor_Factory implements Factory<AkkaHttpExitInterceptor> {
  private final MembersInjector<AkkaHttpExitInterceptor> akkaHttpExitInterceptorMembersInjector;
  private final Provider<TxCorrelator> txCorrelatorProvider;
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  /**
   * The asserts run only when JVM assertions are enabled. Without them a null argument is stored,
   * and the failure surfaces later when get() dereferences it.
   */
  public AkkaHttpExitInterceptor_Factory(MembersInjector<AkkaHttpExitInterceptor> akkaHttpExitInterceptorMembersInjector, Provider<TxCorrelator> txCorrelatorProvider, Provider<ATEPConstructorArgs> argsProvider, Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    assert akkaHttpExitInterceptorMembersInjector != null;
    this.akkaHttpExitInterceptorMembersInjector = akkaHttpExitInterceptorMembersInjector;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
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
  public AkkaHttpExitInterceptor get() {
    // Providers are resolved in the interceptor's constructor parameter order. The object returned
    // is whatever MembersInjectors.injectMembers gives back after applying the members injector to
    // the new instance.
    return MembersInjectors.injectMembers(akkaHttpExitInterceptorMembersInjector, new AkkaHttpExitInterceptor(txCorrelatorProvider.get(), argsProvider.get(), asyncExitADDRegInfoRegistryProvider.get(), exitADDRegistrarProvider.get(), sensitiveDataScrubberProvider.get()));
  }

  /**
   * Static entry point that takes the same arguments as the constructor and returns the new
   * factory typed as Factory.
   */
  public static Factory<AkkaHttpExitInterceptor> create(MembersInjector<AkkaHttpExitInterceptor> akkaHttpExitInterceptorMembersInjector, Provider<TxCorrelator> txCorrelatorProvider, Provider<ATEPConstructorArgs> argsProvider, Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    return new AkkaHttpExitInterceptor_Factory(akkaHttpExitInterceptorMembersInjector, txCorrelatorProvider, argsProvider, asyncExitADDRegInfoRegistryProvider, exitADDRegistrarProvider, sensitiveDataScrubberProvider);
  }
}
