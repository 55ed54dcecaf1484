/*
 * Builds NingAsyncHttpExitInterceptor instances for Dagger: get() takes one value from each of
 * four providers and passes them to the constructor in a fixed order. It then runs the members
 * injector on the new object before returning it. The factory holds providers rather than values,
 * so every get() call asks them again and builds a fresh interceptor; nothing is cached here.
 * create() is a static shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NingAsyncHttpExitInterceptor_Factory implements Factory<NingAsyncHttpExitInterceptor> {
  /**
   * Runs after the constructor has finished, so any field or method injection on the interceptor
   * sees a fully constructed object.
   */
  private final MembersInjector<NingAsyncHttpExitInterceptor> ningAsyncHttpExitInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public NingAsyncHttpExitInterceptor_Factory(
      MembersInjector<NingAsyncHttpExitInterceptor> ningAsyncHttpExitInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These asserts run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails later with a NullPointerException inside get().
    assert ningAsyncHttpExitInterceptorMembersInjector != null;
    this.ningAsyncHttpExitInterceptorMembersInjector = ningAsyncHttpExitInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public NingAsyncHttpExitInterceptor get() {
    // Arguments must follow the constructor's order: args, registry, registrar, scrubber.
    // Providers are queried left to right, so if one throws, construction stops before the members
    // injector runs.
    return MembersInjectors.injectMembers(
        ningAsyncHttpExitInterceptorMembersInjector,
        new NingAsyncHttpExitInterceptor(
            argsProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            exitADDRegistrarProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Has the same effect as the constructor, but returns the Factory interface so callers do not
   * depend on this class.
   */
  public static Factory<NingAsyncHttpExitInterceptor> create(
      MembersInjector<NingAsyncHttpExitInterceptor> ningAsyncHttpExitInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new NingAsyncHttpExitInterceptor_Factory(
        ningAsyncHttpExitInterceptorMembersInjector,
        argsProvider,
        asyncExitADDRegInfoRegistryProvider,
        exitADDRegistrarProvider,
        sensitiveDataScrubberProvider);
  }
}
