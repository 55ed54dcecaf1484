/*
 * Creates CustomExternalCallDelegate instances for the Dagger graph. It calls the constructor with
 * a Lazy over the interceptor-holder provider, then runs the members injector on the new object so
 * that its injected fields and methods are filled before it is returned.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class CustomExternalCallDelegate_Factory implements Factory<CustomExternalCallDelegate> {
  private final MembersInjector<CustomExternalCallDelegate> customExternalCallDelegateMembersInjector;

  private final Provider<ApiCustomExitInterceptorsHolder> apiCustomExitInterceptorsHolderProvider;

  public CustomExternalCallDelegate_Factory(MembersInjector<CustomExternalCallDelegate> customExternalCallDelegateMembersInjector, Provider<ApiCustomExitInterceptorsHolder> apiCustomExitInterceptorsHolderProvider) {
    assert customExternalCallDelegateMembersInjector != null;
    this.customExternalCallDelegateMembersInjector = customExternalCallDelegateMembersInjector;
    assert apiCustomExitInterceptorsHolderProvider != null;
    this.apiCustomExitInterceptorsHolderProvider = apiCustomExitInterceptorsHolderProvider;
  }

  @Override
  public CustomExternalCallDelegate get() {
    // Each call builds a new delegate with its own Lazy, so the holder is resolved separately for
    // each instance, on its first use.
    return MembersInjectors.injectMembers(customExternalCallDelegateMembersInjector, new CustomExternalCallDelegate(DoubleCheck.lazy(apiCustomExitInterceptorsHolderProvider)));
  }

  public static Factory<CustomExternalCallDelegate> create(MembersInjector<CustomExternalCallDelegate> customExternalCallDelegateMembersInjector, Provider<ApiCustomExitInterceptorsHolder> apiCustomExitInterceptorsHolderProvider) {
    return new CustomExternalCallDelegate_Factory(customExternalCallDelegateMembersInjector, apiCustomExitInterceptorsHolderProvider);
  }
}
