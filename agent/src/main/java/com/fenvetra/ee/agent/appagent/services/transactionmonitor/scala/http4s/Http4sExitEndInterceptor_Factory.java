/*
 * Builds Http4sExitEndInterceptor instances for the dependency injection graph. It holds one
 * provider for each constructor argument plus a members injector. Each get() call pulls fresh
 * values from every provider, constructs a new interceptor and then runs the members injector on
 * it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Http4sExitEndInterceptor_Factory implements Factory<Http4sExitEndInterceptor> {
  private final MembersInjector<Http4sExitEndInterceptor> http4sExitEndInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public Http4sExitEndInterceptor_Factory(
      MembersInjector<Http4sExitEndInterceptor> http4sExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These null checks run only when JVM assertions are enabled; without them, a null provider
    // goes unnoticed until get() dereferences it.
    assert http4sExitEndInterceptorMembersInjector != null;
    this.http4sExitEndInterceptorMembersInjector = http4sExitEndInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public Http4sExitEndInterceptor get() {
    // Members are injected after construction, so any injected fields are not yet set while the
    // constructor runs. injectMembers returns the same instance it was handed.
    return MembersInjectors.injectMembers(
        http4sExitEndInterceptorMembersInjector,
        new Http4sExitEndInterceptor(
            argsProvider.get(),
            exitADDRegistrarProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Static entry point that passes its arguments straight to the constructor, in the same order.
   */
  public static Factory<Http4sExitEndInterceptor> create(
      MembersInjector<Http4sExitEndInterceptor> http4sExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new Http4sExitEndInterceptor_Factory(
        http4sExitEndInterceptorMembersInjector,
        argsProvider,
        exitADDRegistrarProvider,
        asyncExitADDRegInfoRegistryProvider,
        sensitiveDataScrubberProvider);
  }
}
