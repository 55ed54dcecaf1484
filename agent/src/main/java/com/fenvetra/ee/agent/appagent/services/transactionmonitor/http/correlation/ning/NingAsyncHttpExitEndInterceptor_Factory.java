/*
 * Builds NingAsyncHttpExitEndInterceptor instances for Dagger. get takes one value from each of
 * three providers, passes them to the constructor and then runs the members injector on the new
 * object. The static create method only forwards its four arguments to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NingAsyncHttpExitEndInterceptor_Factory implements Factory<NingAsyncHttpExitEndInterceptor> {
  /**
   * Applied after construction to fill any injected members of the new interceptor.
   */
  private final MembersInjector<NingAsyncHttpExitEndInterceptor> ningAsyncHttpExitEndInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public NingAsyncHttpExitEndInterceptor_Factory(
      MembersInjector<NingAsyncHttpExitEndInterceptor> ningAsyncHttpExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These asserts reject null arguments only when Java assertions are enabled; with assertions
    // off, a null is stored unchecked.
    assert ningAsyncHttpExitEndInterceptorMembersInjector != null;
    this.ningAsyncHttpExitEndInterceptorMembersInjector = ningAsyncHttpExitEndInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public NingAsyncHttpExitEndInterceptor get() {
    // Each call of get builds a new interceptor from values fetched from the providers at that
    // moment, and returns the instance that the members injection produces.
    return MembersInjectors.injectMembers(
        ningAsyncHttpExitEndInterceptorMembersInjector,
        new NingAsyncHttpExitEndInterceptor(
            argsProvider.get(),
            exitADDRegistrarProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  public static Factory<NingAsyncHttpExitEndInterceptor> create(
      MembersInjector<NingAsyncHttpExitEndInterceptor> ningAsyncHttpExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new NingAsyncHttpExitEndInterceptor_Factory(
        ningAsyncHttpExitEndInterceptorMembersInjector,
        argsProvider,
        exitADDRegistrarProvider,
        sensitiveDataScrubberProvider);
  }
}
