/*
 * Supplies AsyncJerseyClientExitPointInterceptor instances to Dagger. Each get() pulls one value
 * from each of the three providers. It passes them to the interceptor's constructor in the order
 * registry info, registrar, scrubber. It then hands the new instance to the members injector,
 * which fills its injected members and returns it. Nothing is cached here, so each provider's own
 * scope decides whether get() reuses its values. create is a static shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Builds an AsyncJerseyClientExitPointInterceptor from the async exit registries and scrubber providers, then applies members injection.
 */
public final class AsyncJerseyClientExitPointInterceptor_Factory implements Factory<AsyncJerseyClientExitPointInterceptor> {
  /**
   * Applied to every new interceptor after the constructor, so members marked for injection are
   * set before the instance leaves get().
   */
  private final MembersInjector<AsyncJerseyClientExitPointInterceptor> asyncJerseyClientExitPointInterceptorMembersInjector;
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public AsyncJerseyClientExitPointInterceptor_Factory(MembersInjector<AsyncJerseyClientExitPointInterceptor> asyncJerseyClientExitPointInterceptorMembersInjector,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // Null checks happen only with assertions enabled; without them a null provider is accepted
    // here and fails on the first get().
    assert asyncJerseyClientExitPointInterceptorMembersInjector != null;
    this.asyncJerseyClientExitPointInterceptorMembersInjector = asyncJerseyClientExitPointInterceptorMembersInjector;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public AsyncJerseyClientExitPointInterceptor get() {
    return MembersInjectors.injectMembers(asyncJerseyClientExitPointInterceptorMembersInjector, new AsyncJerseyClientExitPointInterceptor(asyncExitADDRegInfoRegistryProvider.get(), exitADDRegistrarProvider.get(), sensitiveDataScrubberProvider.get()));
  }

  /**
   * create lets callers build the factory without naming the constructor; it adds no checks beyond
   * the constructor's asserts.
   */
  public static Factory<AsyncJerseyClientExitPointInterceptor> create(MembersInjector<AsyncJerseyClientExitPointInterceptor> asyncJerseyClientExitPointInterceptorMembersInjector,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new AsyncJerseyClientExitPointInterceptor_Factory(asyncJerseyClientExitPointInterceptorMembersInjector, asyncExitADDRegInfoRegistryProvider, exitADDRegistrarProvider, sensitiveDataScrubberProvider);
  }
}
