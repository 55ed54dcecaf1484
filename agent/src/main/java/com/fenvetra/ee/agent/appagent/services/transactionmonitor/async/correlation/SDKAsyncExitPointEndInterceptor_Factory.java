/*
 * Supplies SDKAsyncExitPointEndInterceptor instances for Dagger. get() takes the constructor args,
 * the ADD registration info registry, the registrar, the external call delegate and the data
 * scrubber from five providers, builds the interceptor with them, then runs the members injector
 * on it. The providers and the injector are captured once and reused by every get().
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final  class SDKAsyncExitPointEndInterceptor_Factory implements Factory<SDKAsyncExitPointEndInterceptor> {
  /**
   * Applies field and method injection to each interceptor after its constructor has run.
   */
  private final MembersInjector<SDKAsyncExitPointEndInterceptor> sDKAsyncExitPointEndInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

  private final Provider<CustomExternalCallDelegate> externalCallDelegateProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  /**
   * The null checks are asserts, so they run only with -ea. Without that flag, a null provider is
   * stored and fails at the first get().
   */
  public SDKAsyncExitPointEndInterceptor_Factory(MembersInjector<SDKAsyncExitPointEndInterceptor> sDKAsyncExitPointEndInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, Provider<CustomExternalCallDelegate> externalCallDelegateProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    assert sDKAsyncExitPointEndInterceptorMembersInjector != null;
    this.sDKAsyncExitPointEndInterceptorMembersInjector = sDKAsyncExitPointEndInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert externalCallDelegateProvider != null;
    this.externalCallDelegateProvider = externalCallDelegateProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override public SDKAsyncExitPointEndInterceptor get() {
    return MembersInjectors.injectMembers(sDKAsyncExitPointEndInterceptorMembersInjector, new SDKAsyncExitPointEndInterceptor(argsProvider.get(), asyncExitADDRegInfoRegistryProvider.get(), exitADDRegistrarProvider.get(), externalCallDelegateProvider.get(), sensitiveDataScrubberProvider.get()));
  }

  /**
   * Static equivalent of the constructor, returning the result typed as the Factory interface.
   */
  public static Factory<SDKAsyncExitPointEndInterceptor> create(MembersInjector<SDKAsyncExitPointEndInterceptor> sDKAsyncExitPointEndInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, Provider<CustomExternalCallDelegate> externalCallDelegateProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    return new SDKAsyncExitPointEndInterceptor_Factory(sDKAsyncExitPointEndInterceptorMembersInjector, argsProvider, asyncExitADDRegInfoRegistryProvider, exitADDRegistrarProvider, externalCallDelegateProvider, sensitiveDataScrubberProvider);
  }
}
