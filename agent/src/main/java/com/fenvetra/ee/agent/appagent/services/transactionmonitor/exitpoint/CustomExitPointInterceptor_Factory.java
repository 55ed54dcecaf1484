/*
 * Supplies CustomExitPointInterceptor instances for Dagger injection. Each get() asks the two
 * providers for the constructor arguments and calls the injected two-argument constructor. It then
 * runs the members injector on the new object before returning it. create is the static entry
 * point that builds the factory from the members injector and the two providers. The factory keeps
 * no instance, so every get() call constructs a new interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class CustomExitPointInterceptor_Factory implements Factory<CustomExitPointInterceptor> {
  private final MembersInjector<CustomExitPointInterceptor> customExitPointInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<CustomExitPointDefinitionManager> customExitPointDefinitionManagerProvider;

  public CustomExitPointInterceptor_Factory(
      MembersInjector<CustomExitPointInterceptor> customExitPointInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<CustomExitPointDefinitionManager> customExitPointDefinitionManagerProvider) {  
    // These checks are assert statements, so they run only when assertions are enabled. Otherwise
    // a null argument is stored and surfaces only once get() uses it.
    assert customExitPointInterceptorMembersInjector != null;
    this.customExitPointInterceptorMembersInjector = customExitPointInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert customExitPointDefinitionManagerProvider != null;
    this.customExitPointDefinitionManagerProvider = customExitPointDefinitionManagerProvider;
  }

  @Override
  public CustomExitPointInterceptor get() {
    // Members are injected after construction, so injected fields are not yet set while the
    // constructor runs.
    return MembersInjectors.injectMembers(customExitPointInterceptorMembersInjector, new CustomExitPointInterceptor(argsProvider.get(), customExitPointDefinitionManagerProvider.get()));
  }

  public static Factory<CustomExitPointInterceptor> create(
      MembersInjector<CustomExitPointInterceptor> customExitPointInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<CustomExitPointDefinitionManager> customExitPointDefinitionManagerProvider) {  
    return new CustomExitPointInterceptor_Factory(customExitPointInterceptorMembersInjector, argsProvider, customExitPointDefinitionManagerProvider);
  }
}
