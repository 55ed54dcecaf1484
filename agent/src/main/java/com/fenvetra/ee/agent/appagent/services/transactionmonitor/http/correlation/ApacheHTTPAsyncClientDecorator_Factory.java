/*
 * Builds ApacheHTTPAsyncClientDecorator instances for dependency injection. Each get() takes one
 * value from each of the three providers in constructor order: registration info registry,
 * registrar, scrubber. It builds the decorator from them and then applies the members injector
 * before returning it. The constructor only stores the injector and the providers, and create
 * wraps that constructor behind the Factory interface.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ApacheHTTPAsyncClientDecorator_Factory
    implements Factory<ApacheHTTPAsyncClientDecorator> {
  private final MembersInjector<ApacheHTTPAsyncClientDecorator>
      apacheHTTPAsyncClientDecoratorMembersInjector;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public ApacheHTTPAsyncClientDecorator_Factory(
      MembersInjector<ApacheHTTPAsyncClientDecorator> apacheHTTPAsyncClientDecoratorMembersInjector,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // Java asserts, so these null checks run only with assertions enabled; a null provider would
    // otherwise surface as a NullPointerException in get().
    assert apacheHTTPAsyncClientDecoratorMembersInjector != null;
    this.apacheHTTPAsyncClientDecoratorMembersInjector =
        apacheHTTPAsyncClientDecoratorMembersInjector;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert asyncExitADDRegistrarProvider != null;
    this.asyncExitADDRegistrarProvider = asyncExitADDRegistrarProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public ApacheHTTPAsyncClientDecorator get() {
    // The providers are consulted on every call, so whether the registry, registrar and scrubber
    // are shared between decorators depends on how those providers are scoped. This factory itself
    // always builds a new decorator despite the class's @Singleton annotation.
    return MembersInjectors.injectMembers(
        apacheHTTPAsyncClientDecoratorMembersInjector,
        new ApacheHTTPAsyncClientDecorator(
            asyncExitADDRegInfoRegistryProvider.get(),
            asyncExitADDRegistrarProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Same as the constructor, typed as Factory so callers depend only on get().
   */
  public static Factory<ApacheHTTPAsyncClientDecorator> create(
      MembersInjector<ApacheHTTPAsyncClientDecorator> apacheHTTPAsyncClientDecoratorMembersInjector,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new ApacheHTTPAsyncClientDecorator_Factory(
        apacheHTTPAsyncClientDecoratorMembersInjector,
        asyncExitADDRegInfoRegistryProvider,
        asyncExitADDRegistrarProvider,
        sensitiveDataScrubberProvider);
  }
}
