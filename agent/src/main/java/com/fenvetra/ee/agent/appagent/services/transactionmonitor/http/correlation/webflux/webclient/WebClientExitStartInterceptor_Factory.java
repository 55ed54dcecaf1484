/*
 * Builds WebClientExitStartInterceptor objects through Dagger's Factory interface. Each get()
 * takes the constructor arguments and the configuration from two providers, constructs a new
 * interceptor, and applies the members injector to it before returning it. A new object is made on
 * every call. create() wraps the constructor with the same three arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WebClientExitStartInterceptor_Factory implements Factory<WebClientExitStartInterceptor> {
  private final MembersInjector<WebClientExitStartInterceptor> webClientExitStartInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<WebClientConfiguration> webClientConfigurationProvider;

  public WebClientExitStartInterceptor_Factory(
      MembersInjector<WebClientExitStartInterceptor> webClientExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<WebClientConfiguration> webClientConfigurationProvider) {
    // These null checks run only with assertions enabled. Otherwise a null provider surfaces as a
    // NullPointerException in get().
    assert webClientExitStartInterceptorMembersInjector != null;
    this.webClientExitStartInterceptorMembersInjector = webClientExitStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert webClientConfigurationProvider != null;
    this.webClientConfigurationProvider = webClientConfigurationProvider;
  }

  @Override
  public WebClientExitStartInterceptor get() {
    // The constructor runs before members injection, so injected members are not yet set while it
    // executes.
    return MembersInjectors.injectMembers(
        webClientExitStartInterceptorMembersInjector,
        new WebClientExitStartInterceptor(
            argsProvider.get(), webClientConfigurationProvider.get()));
  }

  public static Factory<WebClientExitStartInterceptor> create(
      MembersInjector<WebClientExitStartInterceptor> webClientExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<WebClientConfiguration> webClientConfigurationProvider) {
    return new WebClientExitStartInterceptor_Factory(
        webClientExitStartInterceptorMembersInjector, argsProvider, webClientConfigurationProvider);
  }
}
