/*
 * Factory that builds CustomExternalCallExitInterceptor from two delegate providers and a members
 * injector. Each get() takes one API delegate and one external call delegate, constructs the
 * interceptor with them, runs the members injector on it and returns it, so each get() returns a
 * new object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom.api;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiTransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallDelegate;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class CustomExternalCallExitInterceptor_Factory implements Factory<CustomExternalCallExitInterceptor> {
  /**
   * Applied to each new interceptor after construction.
   */
  private final MembersInjector<CustomExternalCallExitInterceptor> customExternalCallExitInterceptorMembersInjector;
  private final Provider<ApiTransactionDelegate> apiTransactionDelegateProvider;
  private final Provider<CustomExternalCallDelegate> externalCallDelegateProvider;

  public CustomExternalCallExitInterceptor_Factory(
      MembersInjector<CustomExternalCallExitInterceptor> customExternalCallExitInterceptorMembersInjector, 
      Provider<ApiTransactionDelegate> apiTransactionDelegateProvider, 
      Provider<CustomExternalCallDelegate> externalCallDelegateProvider) {
    // Checked only when JVM assertions are enabled.
    assert customExternalCallExitInterceptorMembersInjector != null;
    this.customExternalCallExitInterceptorMembersInjector = customExternalCallExitInterceptorMembersInjector;
    assert apiTransactionDelegateProvider != null;
    this.apiTransactionDelegateProvider = apiTransactionDelegateProvider;
    assert externalCallDelegateProvider != null;
    this.externalCallDelegateProvider = externalCallDelegateProvider;
  }

  @Override
  public CustomExternalCallExitInterceptor get() {
    // Provider order matches the constructor: API delegate, then external call delegate.
    return MembersInjectors.injectMembers(customExternalCallExitInterceptorMembersInjector, new CustomExternalCallExitInterceptor(apiTransactionDelegateProvider.get(), externalCallDelegateProvider.get()));
  }

  /**
   * Static equivalent of the constructor, typed as the Factory interface.
   */
  public static Factory<CustomExternalCallExitInterceptor> create(
      MembersInjector<CustomExternalCallExitInterceptor> customExternalCallExitInterceptorMembersInjector, 
      Provider<ApiTransactionDelegate> apiTransactionDelegateProvider, 
      Provider<CustomExternalCallDelegate> externalCallDelegateProvider) {
    return new CustomExternalCallExitInterceptor_Factory(customExternalCallExitInterceptorMembersInjector, apiTransactionDelegateProvider, externalCallDelegateProvider);
  }
}
