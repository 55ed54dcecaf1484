/*
 * Dagger factory that builds OkHttpV3And4AsyncExitPointInterceptor from five constructor
 * dependencies and then applies member injection. Each get call reads every provider again and
 * creates a new interceptor, whose constructor reads the OkHttp registration info from the
 * registry, so that lookup is repeated for each instance. Nothing in this class caches the result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class OkHttpV3And4AsyncExitPointInterceptor_Factory implements Factory<OkHttpV3And4AsyncExitPointInterceptor> {
  private final MembersInjector<OkHttpV3And4AsyncExitPointInterceptor> okHttpV3And4AsyncExitPointInterceptorMembersInjector;
  private final Provider<TxCorrelator> txCorrelatorProvider;
  /**
   * Supplies the AsyncExitADDRegistrar argument; despite its shorter name, it maps to the
   * constructor's second parameter.
   */
  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
  private final Provider<OkHttpUtils> okHttpUtilsProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public OkHttpV3And4AsyncExitPointInterceptor_Factory(MembersInjector<OkHttpV3And4AsyncExitPointInterceptor> okHttpV3And4AsyncExitPointInterceptorMembersInjector, Provider<TxCorrelator> txCorrelatorProvider, Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, Provider<OkHttpUtils> okHttpUtilsProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    // These asserts run only with assertions enabled; without them a null provider is stored and
    // fails only when get calls it.
    assert okHttpV3And4AsyncExitPointInterceptorMembersInjector != null;
    this.okHttpV3And4AsyncExitPointInterceptorMembersInjector = okHttpV3And4AsyncExitPointInterceptorMembersInjector;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert okHttpUtilsProvider != null;
    this.okHttpUtilsProvider = okHttpUtilsProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public OkHttpV3And4AsyncExitPointInterceptor get() {
    // Arguments follow the constructor order: correlator, registrar, registry, utils, scrubber,
    // and the two async providers cannot be swapped because their types differ. The members
    // injector then runs on the built object, which is returned.
    return MembersInjectors.injectMembers(okHttpV3And4AsyncExitPointInterceptorMembersInjector, new OkHttpV3And4AsyncExitPointInterceptor(txCorrelatorProvider.get(), exitADDRegistrarProvider.get(), asyncExitADDRegInfoRegistryProvider.get(), okHttpUtilsProvider.get(), sensitiveDataScrubberProvider.get()));
  }

  /**
   * Static creator that forwards all six arguments to the constructor unchanged.
   */
  public static Factory<OkHttpV3And4AsyncExitPointInterceptor> create(MembersInjector<OkHttpV3And4AsyncExitPointInterceptor> okHttpV3And4AsyncExitPointInterceptorMembersInjector, Provider<TxCorrelator> txCorrelatorProvider, Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, Provider<OkHttpUtils> okHttpUtilsProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    return new OkHttpV3And4AsyncExitPointInterceptor_Factory(okHttpV3And4AsyncExitPointInterceptorMembersInjector, txCorrelatorProvider, exitADDRegistrarProvider, asyncExitADDRegInfoRegistryProvider, okHttpUtilsProvider, sensitiveDataScrubberProvider);
  }
}
