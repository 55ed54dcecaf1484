/*
 * Dagger factory that builds AsyncAkkaHttpExitEndInterceptor. get() takes one value from each of
 * the four providers and passes them to the constructor in the order args, registry, registrar,
 * scrubber. It then runs the members injector on the new object before returning it. The providers
 * are kept as given and read only inside get(), so each call draws fresh values from them.
 * create() is a static shorthand for the constructor.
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

public final class AsyncAkkaHttpExitEndInterceptor_Factory implements Factory<AsyncAkkaHttpExitEndInterceptor> {
  private final MembersInjector<AsyncAkkaHttpExitEndInterceptor> asyncAkkaHttpExitEndInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public AsyncAkkaHttpExitEndInterceptor_Factory(
      MembersInjector<AsyncAkkaHttpExitEndInterceptor> asyncAkkaHttpExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These asserts run only when the JVM has assertions enabled. Otherwise a null provider is
    // stored here and fails later with a NullPointerException in get().
    assert asyncAkkaHttpExitEndInterceptorMembersInjector != null;
    this.asyncAkkaHttpExitEndInterceptorMembersInjector = asyncAkkaHttpExitEndInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  /**
   * Constructs a new interceptor on every call and caches nothing, so any single shared instance
   * depends on how the caller holds the result, not on this factory.
   */
  @Override
  public AsyncAkkaHttpExitEndInterceptor get() {
    // injectMembers applies field and method injection to the constructed object and returns that
    // same object.
    return MembersInjectors.injectMembers(
        asyncAkkaHttpExitEndInterceptorMembersInjector,
        new AsyncAkkaHttpExitEndInterceptor(
            argsProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            exitADDRegistrarProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Returns the new factory typed as Factory, and stores the arguments unchanged; they are checked
   * only by the constructor's asserts.
   */
  public static Factory<AsyncAkkaHttpExitEndInterceptor> create(
      MembersInjector<AsyncAkkaHttpExitEndInterceptor> asyncAkkaHttpExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new AsyncAkkaHttpExitEndInterceptor_Factory(
        asyncAkkaHttpExitEndInterceptorMembersInjector,
        argsProvider,
        asyncExitADDRegInfoRegistryProvider,
        exitADDRegistrarProvider,
        sensitiveDataScrubberProvider);
  }
}
