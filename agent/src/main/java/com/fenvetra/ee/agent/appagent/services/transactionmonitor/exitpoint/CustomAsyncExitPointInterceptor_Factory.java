/*
 * Builds CustomAsyncExitPointInterceptor instances for the dependency-injection graph. It holds
 * one provider per constructor argument plus a members injector. Each get() call creates a new
 * interceptor from freshly requested arguments and then injects its members. Whether callers share
 * one instance depends on how the graph scopes this factory, not on this class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class CustomAsyncExitPointInterceptor_Factory
    implements Factory<CustomAsyncExitPointInterceptor> {
  private final MembersInjector<CustomAsyncExitPointInterceptor> customAsyncExitPointInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<CustomExitPointDefinitionManager>
      customExitPointDefinitionManagerProvider;

  public CustomAsyncExitPointInterceptor_Factory(
      MembersInjector<CustomAsyncExitPointInterceptor>
          customAsyncExitPointInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<CustomExitPointDefinitionManager> customExitPointDefinitionManagerProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails only when get() dereferences it.
    assert customAsyncExitPointInterceptorMembersInjector != null;
    this.customAsyncExitPointInterceptorMembersInjector =
        customAsyncExitPointInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert customExitPointDefinitionManagerProvider != null;
    this.customExitPointDefinitionManagerProvider = customExitPointDefinitionManagerProvider;
  }

  @Override
  public CustomAsyncExitPointInterceptor get() {
    // The interceptor is constructed first, then the members injector fills any injected fields or
    // methods on the finished object, and that same object is returned.
    return MembersInjectors.injectMembers(
        customAsyncExitPointInterceptorMembersInjector,
        new CustomAsyncExitPointInterceptor(
            argsProvider.get(),
            customExitPointDefinitionManagerProvider.get()));
  }

  /**
   * Static convenience that is equivalent to calling the constructor with the same three
   * arguments.
   */
  public static Factory<CustomAsyncExitPointInterceptor> create(
      MembersInjector<CustomAsyncExitPointInterceptor>
          customAsyncExitPointInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<CustomExitPointDefinitionManager> customExitPointDefinitionManagerProvider) {
    return new CustomAsyncExitPointInterceptor_Factory(
        customAsyncExitPointInterceptorMembersInjector,
        argsProvider,
        customExitPointDefinitionManagerProvider);
  }
}
