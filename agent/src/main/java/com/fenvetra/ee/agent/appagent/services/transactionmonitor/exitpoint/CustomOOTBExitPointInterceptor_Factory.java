/*
 * Supplies CustomOOTBExitPointInterceptor instances for Dagger injection. Each get() takes the
 * shared constructor arguments and the definition manager from their providers and calls the
 * injected constructor. It then runs the members injector on the new object before returning it.
 * create is the static entry point that builds the factory from the members injector and the two
 * providers. The factory holds no instance, so each get() call constructs a fresh interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class CustomOOTBExitPointInterceptor_Factory implements Factory<CustomOOTBExitPointInterceptor> {
  private final MembersInjector<CustomOOTBExitPointInterceptor> customOOTBExitPointInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<CustomExitPointDefinitionManager> customExitPointDefinitionManagerProvider;

  public CustomOOTBExitPointInterceptor_Factory(
      MembersInjector<CustomOOTBExitPointInterceptor> customOOTBExitPointInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<CustomExitPointDefinitionManager> customExitPointDefinitionManagerProvider) {  
    // These are assert statements, so they only check for null when assertions are enabled;
    // otherwise null values are stored unchecked.
    assert customOOTBExitPointInterceptorMembersInjector != null;
    this.customOOTBExitPointInterceptorMembersInjector = customOOTBExitPointInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert customExitPointDefinitionManagerProvider != null;
    this.customExitPointDefinitionManagerProvider = customExitPointDefinitionManagerProvider;
  }

  @Override
  public CustomOOTBExitPointInterceptor get() {
    // Construction happens before member injection, so injected members are unavailable inside the
    // constructor.
    return MembersInjectors.injectMembers(customOOTBExitPointInterceptorMembersInjector, new CustomOOTBExitPointInterceptor(argsProvider.get(), customExitPointDefinitionManagerProvider.get()));
  }

  public static Factory<CustomOOTBExitPointInterceptor> create(
      MembersInjector<CustomOOTBExitPointInterceptor> customOOTBExitPointInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<CustomExitPointDefinitionManager> customExitPointDefinitionManagerProvider) {  
    return new CustomOOTBExitPointInterceptor_Factory(customOOTBExitPointInterceptorMembersInjector, argsProvider, customExitPointDefinitionManagerProvider);
  }
}
