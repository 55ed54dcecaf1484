/*
 * Builds WebClientExitEndInterceptor for the Dagger graph. Each get() call fetches all five
 * dependencies from their providers in constructor parameter order, constructs a new interceptor,
 * applies the members injector, and returns the injected instance. Unlike the consumer factory,
 * nothing is wrapped in a Lazy, so every dependency is resolved when the interceptor is built. The
 * constructor also reads the transaction monitor and the WebClient registration info at that
 * point. Those two providers must therefore already be able to supply them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WebClientExitEndInterceptor_Factory
    implements Factory<WebClientExitEndInterceptor> {
  /**
   * Applies any field or method injection declared on the interceptor after the constructor has
   * finished.
   */
  private final MembersInjector<WebClientExitEndInterceptor>
      webClientExitEndInterceptorMembersInjector;

  /**
   * Providers are stored rather than values, so nothing is resolved until get() is called.
   */
  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

  /**
   * Supplies the same configuration object whose flag the interceptor checks on every call, when
   * the graph scopes it as a singleton, as its annotation requests.
   */
  private final Provider<WebClientConfiguration> webClientConfigurationProvider;

  /**
   * The scrubber is passed to the base constructor, and getSnapshotDetailString uses it to clean
   * URLs.
   */
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public WebClientExitEndInterceptor_Factory(
      MembersInjector<WebClientExitEndInterceptor> webClientExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<WebClientConfiguration> webClientConfigurationProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These asserts only run with -ea; without it, a null provider is stored and fails at get().
    assert webClientExitEndInterceptorMembersInjector != null;
    this.webClientExitEndInterceptorMembersInjector = webClientExitEndInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert webClientConfigurationProvider != null;
    this.webClientConfigurationProvider = webClientConfigurationProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public WebClientExitEndInterceptor get() {
    // injectMembers returns the instance it was given, after running field and method injection on
    // it.
    return MembersInjectors.injectMembers(
        webClientExitEndInterceptorMembersInjector,
        new WebClientExitEndInterceptor(
            argsProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            exitADDRegistrarProvider.get(),
            webClientConfigurationProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Static entry point that only forwards to the constructor; it adds no caching or validation
   * beyond the constructor's asserts.
   */
  public static Factory<WebClientExitEndInterceptor> create(
      MembersInjector<WebClientExitEndInterceptor> webClientExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<WebClientConfiguration> webClientConfigurationProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new WebClientExitEndInterceptor_Factory(
        webClientExitEndInterceptorMembersInjector,
        argsProvider,
        asyncExitADDRegInfoRegistryProvider,
        exitADDRegistrarProvider,
        webClientConfigurationProvider,
        sensitiveDataScrubberProvider);
  }
}
