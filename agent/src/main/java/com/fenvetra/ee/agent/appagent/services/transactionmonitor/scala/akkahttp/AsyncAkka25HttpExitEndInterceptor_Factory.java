/*
 * A Dagger factory for AsyncAkka25HttpExitEndInterceptor. create wraps a members injector and four
 * providers. Each get call resolves one value from every provider in constructor order, builds a
 * new interceptor, and passes it through the members injector. The factory holds no built
 * instance, so repeated get calls produce separate objects.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncAkka25HttpExitEndInterceptor_Factory implements Factory<AsyncAkka25HttpExitEndInterceptor> {
  /**
   * Applied to each newly built interceptor inside get, after the constructor has run.
   */
  private final MembersInjector<AsyncAkka25HttpExitEndInterceptor> asyncAkka25HttpExitEndInterceptorMembersInjector;

  /**
   * The args provider is resolved on every get call, like the other three providers.
   */
  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  /**
   * The constructor only stores its arguments and calls none of the providers.
   */
  public AsyncAkka25HttpExitEndInterceptor_Factory(
      MembersInjector<AsyncAkka25HttpExitEndInterceptor>
          asyncAkka25HttpExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These null checks are active only when assertions are enabled. Without them, a null provider
    // fails at the first get call instead.
    assert asyncAkka25HttpExitEndInterceptorMembersInjector != null;
    this.asyncAkka25HttpExitEndInterceptorMembersInjector =
        asyncAkka25HttpExitEndInterceptorMembersInjector;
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
  public AsyncAkka25HttpExitEndInterceptor get() {
    // The argument order must match the interceptor constructor: args, registration info registry,
    // registrar, scrubber. That constructor forwards them in the same order to
    // AsyncAkkaHttpExitEndInterceptor.
    return MembersInjectors.injectMembers(
        asyncAkka25HttpExitEndInterceptorMembersInjector,
        new AsyncAkka25HttpExitEndInterceptor(
            argsProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            exitADDRegistrarProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * A static entry point that forwards its arguments unchanged to the constructor.
   */
  public static Factory<AsyncAkka25HttpExitEndInterceptor> create(
      MembersInjector<AsyncAkka25HttpExitEndInterceptor>
          asyncAkka25HttpExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new AsyncAkka25HttpExitEndInterceptor_Factory(
        asyncAkka25HttpExitEndInterceptorMembersInjector,
        argsProvider,
        asyncExitADDRegInfoRegistryProvider,
        exitADDRegistrarProvider,
        sensitiveDataScrubberProvider);
  }
}
