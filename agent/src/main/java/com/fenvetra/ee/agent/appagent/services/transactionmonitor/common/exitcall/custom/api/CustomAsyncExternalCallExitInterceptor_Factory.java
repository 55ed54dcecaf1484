/*
 * Factory that builds CustomAsyncExternalCallExitInterceptor from four providers and a members
 * injector. Each get() pulls one value from each provider, passes them to the constructor in
 * parameter order, then runs the members injector on the new object and returns it. The factory
 * keeps no instance of its own, so every get() yields a fresh interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom.api;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiTransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class CustomAsyncExternalCallExitInterceptor_Factory implements Factory<CustomAsyncExternalCallExitInterceptor> {
  /**
   * Applied after construction for any injection that the constructor does not cover.
   */
  private final MembersInjector<CustomAsyncExternalCallExitInterceptor> customAsyncExternalCallExitInterceptorMembersInjector;
  private final Provider<ApiTransactionDelegate> apiTransactionDelegateProvider;
  private final Provider<CustomExternalCallDelegate> externalCallDelegateProvider;
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

  public CustomAsyncExternalCallExitInterceptor_Factory(
      MembersInjector<CustomAsyncExternalCallExitInterceptor> customAsyncExternalCallExitInterceptorMembersInjector, 
      Provider<ApiTransactionDelegate> apiTransactionDelegateProvider, 
      Provider<CustomExternalCallDelegate> externalCallDelegateProvider, 
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, 
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider) {
    // These asserts run only when the JVM has assertions enabled; without that, a null argument is
    // stored and fails later, when get() calls it.
    assert customAsyncExternalCallExitInterceptorMembersInjector != null;
    this.customAsyncExternalCallExitInterceptorMembersInjector = customAsyncExternalCallExitInterceptorMembersInjector;
    assert apiTransactionDelegateProvider != null;
    this.apiTransactionDelegateProvider = apiTransactionDelegateProvider;
    assert externalCallDelegateProvider != null;
    this.externalCallDelegateProvider = externalCallDelegateProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
  }

  @Override
  public CustomAsyncExternalCallExitInterceptor get() {
    // Provider order follows the constructor: API delegate, external call delegate, registration
    // info registry, registrar. Each provider is queried once per get().
    return MembersInjectors.injectMembers(customAsyncExternalCallExitInterceptorMembersInjector, new CustomAsyncExternalCallExitInterceptor(apiTransactionDelegateProvider.get(), externalCallDelegateProvider.get(), asyncExitADDRegInfoRegistryProvider.get(), exitADDRegistrarProvider.get()));
  }

  /**
   * Static entry point equivalent to the constructor, typed as the Factory interface.
   */
  public static Factory<CustomAsyncExternalCallExitInterceptor> create(
      MembersInjector<CustomAsyncExternalCallExitInterceptor> customAsyncExternalCallExitInterceptorMembersInjector, 
      Provider<ApiTransactionDelegate> apiTransactionDelegateProvider, 
      Provider<CustomExternalCallDelegate> externalCallDelegateProvider, 
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, 
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider) {
    return new CustomAsyncExternalCallExitInterceptor_Factory(customAsyncExternalCallExitInterceptorMembersInjector, apiTransactionDelegateProvider, externalCallDelegateProvider, asyncExitADDRegInfoRegistryProvider, exitADDRegistrarProvider);
  }
}
