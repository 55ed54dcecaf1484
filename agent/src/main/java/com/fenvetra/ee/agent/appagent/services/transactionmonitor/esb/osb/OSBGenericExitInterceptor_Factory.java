/*
 * Creates OSBGenericExitInterceptor instances for dependency injection. Each get() pulls the
 * constructor arguments, custom exit-point definition manager and generic exit configuration from
 * their providers, constructs a new interceptor, and then hands it to the members injector so
 * member injection runs on the finished object before it is returned.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.CustomExitPointDefinitionManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class OSBGenericExitInterceptor_Factory
    implements Factory<OSBGenericExitInterceptor> {
  private final MembersInjector<OSBGenericExitInterceptor>
      oSBGenericExitInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<CustomExitPointDefinitionManager>
      customExitPointDefinitionManagerProvider;
  private final Provider<OSBGenericExitConfiguration>
      osbGenericExitConfigurationProvider;

  public OSBGenericExitInterceptor_Factory(
      MembersInjector<OSBGenericExitInterceptor>
          oSBGenericExitInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<CustomExitPointDefinitionManager>
          customExitPointDefinitionManagerProvider,
      Provider<OSBGenericExitConfiguration> osbGenericExitConfigurationProvider) {
    // These asserts reject null providers only when JVM assertions are enabled; otherwise a null
    // provider reaches get() and fails there with a NullPointerException.
    assert oSBGenericExitInterceptorMembersInjector != null;
    this.oSBGenericExitInterceptorMembersInjector =
        oSBGenericExitInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert customExitPointDefinitionManagerProvider != null;
    this.customExitPointDefinitionManagerProvider =
        customExitPointDefinitionManagerProvider;
    assert osbGenericExitConfigurationProvider != null;
    this.osbGenericExitConfigurationProvider = osbGenericExitConfigurationProvider;
  }

  @Override
  public OSBGenericExitInterceptor get() {
    // Construction must come before member injection, because injectMembers works on an existing
    // object and returns that same instance.
    return MembersInjectors.injectMembers(
        oSBGenericExitInterceptorMembersInjector,
        new OSBGenericExitInterceptor(
            argsProvider.get(),
            customExitPointDefinitionManagerProvider.get(),
            osbGenericExitConfigurationProvider.get()));
  }

  /**
   * Static entry point that wraps the four providers, in the constructor's parameter order, in a
   * new factory.
   */
  public static Factory<OSBGenericExitInterceptor> create(
      MembersInjector<OSBGenericExitInterceptor>
          oSBGenericExitInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<CustomExitPointDefinitionManager>
          customExitPointDefinitionManagerProvider,
      Provider<OSBGenericExitConfiguration> osbGenericExitConfigurationProvider) {
    return new OSBGenericExitInterceptor_Factory(
        oSBGenericExitInterceptorMembersInjector,
        argsProvider,
        customExitPointDefinitionManagerProvider,
        osbGenericExitConfigurationProvider);
  }
}
