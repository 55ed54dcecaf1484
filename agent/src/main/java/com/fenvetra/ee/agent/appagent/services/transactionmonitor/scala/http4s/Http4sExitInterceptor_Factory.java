/*
 * Dagger factory that builds Http4sExitInterceptor objects. Each call to get() takes one value
 * from each of the six providers and passes them, in the constructor's parameter order, to a new
 * interceptor. It then runs the members injector on that object before returning it. The factory
 * keeps no instance of its own, so any reuse of a single interceptor has to come from the caller
 * or from scoping outside this class. The static create method only wraps the same providers in a
 * new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Http4sExitInterceptor_Factory implements Factory<Http4sExitInterceptor> {
  private final MembersInjector<Http4sExitInterceptor> http4sExitInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<TxCorrelator> txCorrelatorProvider;

  private final Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider;

  private final Provider<Http4sRequestReflector> http4sRequestReflectorProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public Http4sExitInterceptor_Factory(
      MembersInjector<Http4sExitInterceptor> http4sExitInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<Http4sRequestReflector> http4sRequestReflectorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These asserts run only when the JVM has assertions enabled. Without them, a null provider is
    // stored here and fails later, with a NullPointerException, on the first call to get().
    assert http4sExitInterceptorMembersInjector != null;
    this.http4sExitInterceptorMembersInjector = http4sExitInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
    assert asyncExitADDRegistrarProvider != null;
    this.asyncExitADDRegistrarProvider = asyncExitADDRegistrarProvider;
    assert http4sRequestReflectorProvider != null;
    this.http4sRequestReflectorProvider = http4sRequestReflectorProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public Http4sExitInterceptor get() {
    // The provider values must follow the constructor's parameter order exactly, because several
    // are read at the same point and swapping two providers of compatible types would wire the
    // wrong dependency. Members injection runs after construction, so anything it sets is not yet
    // available inside the constructor.
    return MembersInjectors.injectMembers(
        http4sExitInterceptorMembersInjector,
        new Http4sExitInterceptor(
            argsProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            txCorrelatorProvider.get(),
            asyncExitADDRegistrarProvider.get(),
            http4sRequestReflectorProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Static entry point that generated component code can call. It behaves the same as the public
   * constructor, including the asserts.
   */
  public static Factory<Http4sExitInterceptor> create(
      MembersInjector<Http4sExitInterceptor> http4sExitInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<Http4sRequestReflector> http4sRequestReflectorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new Http4sExitInterceptor_Factory(
        http4sExitInterceptorMembersInjector,
        argsProvider,
        asyncExitADDRegInfoRegistryProvider,
        txCorrelatorProvider,
        asyncExitADDRegistrarProvider,
        http4sRequestReflectorProvider,
        sensitiveDataScrubberProvider);
  }
}
