/*
 * Builds WebClientExitInterceptor objects through Dagger's Factory interface. Each get() takes one
 * value from each of the seven providers, in constructor-parameter order, and calls the
 * constructor. It then applies the members injector to the new object and returns the result.
 * get() creates a new interceptor on every call and keeps none itself. create() is a static
 * shorthand for the constructor with the same arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WebClientExitInterceptor_Factory implements Factory<WebClientExitInterceptor> {
  /**
   * Applied to every interceptor get() builds, after the constructor has run, so any field or
   * method injection on the class happens at that point.
   */
  private final MembersInjector<WebClientExitInterceptor> webClientExitInterceptorMembersInjector;

  /**
   * One provider per constructor parameter. Each is called exactly once per built interceptor, in
   * the order the constructor declares them.
   */
  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

  private final Provider<TxCorrelator> txCorrelatorProvider;

  private final Provider<WebClientReflector> webClientReflectorProvider;

  private final Provider<WebClientConfiguration> webClientConfigurationProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  /**
   * The asserts reject null arguments only when the JVM runs with assertions enabled. Without
   * that, a null provider is stored and fails later in get() with a NullPointerException.
   */
  public WebClientExitInterceptor_Factory(
      MembersInjector<WebClientExitInterceptor> webClientExitInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<WebClientReflector> webClientReflectorProvider,
      Provider<WebClientConfiguration> webClientConfigurationProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    assert webClientExitInterceptorMembersInjector != null;
    this.webClientExitInterceptorMembersInjector = webClientExitInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
    assert webClientReflectorProvider != null;
    this.webClientReflectorProvider = webClientReflectorProvider;
    assert webClientConfigurationProvider != null;
    this.webClientConfigurationProvider = webClientConfigurationProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public WebClientExitInterceptor get() {
    // Construction comes first and members injection second, so the constructor body cannot rely
    // on anything that members injection sets.
    return MembersInjectors.injectMembers(
        webClientExitInterceptorMembersInjector,
        new WebClientExitInterceptor(
            argsProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            exitADDRegistrarProvider.get(),
            txCorrelatorProvider.get(),
            webClientReflectorProvider.get(),
            webClientConfigurationProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Same effect as the public constructor, but the result is typed as the Factory interface.
   */
  public static Factory<WebClientExitInterceptor> create(
      MembersInjector<WebClientExitInterceptor> webClientExitInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<WebClientReflector> webClientReflectorProvider,
      Provider<WebClientConfiguration> webClientConfigurationProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new WebClientExitInterceptor_Factory(
        webClientExitInterceptorMembersInjector,
        argsProvider,
        asyncExitADDRegInfoRegistryProvider,
        exitADDRegistrarProvider,
        txCorrelatorProvider,
        webClientReflectorProvider,
        webClientConfigurationProvider,
        sensitiveDataScrubberProvider);
  }
}
