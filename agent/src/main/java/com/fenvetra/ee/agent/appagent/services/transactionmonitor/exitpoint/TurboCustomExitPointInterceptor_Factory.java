/*
 * Builds TurboCustomExitPointInterceptor instances from injected providers. get takes the
 * constructor arguments, the definition manager and the property listener from their providers,
 * constructs the interceptor, and then runs the members injector on it before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Each get call constructs a new interceptor; the factory keeps no instance of its own.
 */
public final class TurboCustomExitPointInterceptor_Factory implements Factory<TurboCustomExitPointInterceptor> {
  private final MembersInjector<TurboCustomExitPointInterceptor> turboCustomExitPointInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<CustomExitPointDefinitionManager> customExitPointDefinitionManagerProvider;
  private final Provider<TurboExitPropertyListener> turboExitPropertyListenerProvider;

  public TurboCustomExitPointInterceptor_Factory(MembersInjector<TurboCustomExitPointInterceptor> turboCustomExitPointInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<CustomExitPointDefinitionManager> customExitPointDefinitionManagerProvider, Provider<TurboExitPropertyListener> turboExitPropertyListenerProvider) {
    // These null checks run only when assertions are enabled. Without them a null is stored and
    // fails later, when get dereferences it.
    assert turboCustomExitPointInterceptorMembersInjector != null;
    this.turboCustomExitPointInterceptorMembersInjector = turboCustomExitPointInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert customExitPointDefinitionManagerProvider != null;
    this.customExitPointDefinitionManagerProvider = customExitPointDefinitionManagerProvider;
    assert turboExitPropertyListenerProvider != null;
    this.turboExitPropertyListenerProvider = turboExitPropertyListenerProvider;
  }

  @Override
  public TurboCustomExitPointInterceptor get() {
    // Providers are queried in the order of the constructor's parameters. Members are injected
    // only after construction, so the constructor cannot rely on injected fields.
    return MembersInjectors.injectMembers(turboCustomExitPointInterceptorMembersInjector, new TurboCustomExitPointInterceptor(argsProvider.get(), customExitPointDefinitionManagerProvider.get(), turboExitPropertyListenerProvider.get()));
  }

  /**
   * A static helper that does the same as calling the constructor.
   */
  public static Factory<TurboCustomExitPointInterceptor> create(MembersInjector<TurboCustomExitPointInterceptor> turboCustomExitPointInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<CustomExitPointDefinitionManager> customExitPointDefinitionManagerProvider, Provider<TurboExitPropertyListener> turboExitPropertyListenerProvider) {
    return new TurboCustomExitPointInterceptor_Factory(turboCustomExitPointInterceptorMembersInjector, argsProvider, customExitPointDefinitionManagerProvider, turboExitPropertyListenerProvider);
  }
}
