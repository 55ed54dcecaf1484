/*
 * Dagger factory that builds ApacheHTTPAsyncClientEndInterceptor from four providers and then runs
 * member injection on the new object. Each get() call resolves every provider at that moment and
 * constructs a new interceptor. The factory itself keeps no instance between calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ApacheHTTPAsyncClientEndInterceptor_Factory implements
    Factory<ApacheHTTPAsyncClientEndInterceptor> {
  /**
   * Applied after construction to fill the injectable members of the finished interceptor.
   */
  private final MembersInjector<ApacheHTTPAsyncClientEndInterceptor> apacheHTTPAsyncClientEndInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public ApacheHTTPAsyncClientEndInterceptor_Factory(
      MembersInjector<ApacheHTTPAsyncClientEndInterceptor> apacheHTTPAsyncClientEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These asserts run only when assertions are enabled with -ea; otherwise a null provider is
    // stored and fails later in get() with a NullPointerException.
    assert apacheHTTPAsyncClientEndInterceptorMembersInjector != null;
    this.apacheHTTPAsyncClientEndInterceptorMembersInjector = apacheHTTPAsyncClientEndInterceptorMembersInjector;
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
  public ApacheHTTPAsyncClientEndInterceptor get() {
    // Provider values are passed in the constructor's order: args, registration-info registry,
    // registrar, scrubber. Member injection runs only after the constructor returns, so the
    // constructor cannot rely on injected members.
    return MembersInjectors.injectMembers(
        apacheHTTPAsyncClientEndInterceptorMembersInjector,
        new ApacheHTTPAsyncClientEndInterceptor(argsProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(), exitADDRegistrarProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Static entry point equivalent to calling the constructor directly; it adds no checks of its
   * own.
   */
  public static Factory<ApacheHTTPAsyncClientEndInterceptor> create(
      MembersInjector<ApacheHTTPAsyncClientEndInterceptor> apacheHTTPAsyncClientEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new ApacheHTTPAsyncClientEndInterceptor_Factory(
        apacheHTTPAsyncClientEndInterceptorMembersInjector, argsProvider,
        asyncExitADDRegInfoRegistryProvider, exitADDRegistrarProvider,
        sensitiveDataScrubberProvider);
  }
}
