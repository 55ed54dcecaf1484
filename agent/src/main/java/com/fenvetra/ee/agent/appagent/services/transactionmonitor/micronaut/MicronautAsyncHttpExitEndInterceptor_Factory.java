/*
 * Dagger factory that builds MicronautAsyncHttpExitEndInterceptor. It stores a members injector
 * and four providers, one for each constructor dependency: constructor args, registrar,
 * registration-info registry and scrubber. Each get() call pulls a value from every provider,
 * constructs a new interceptor, and runs member injection on it before returning it. create() is a
 * static shortcut for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MicronautAsyncHttpExitEndInterceptor_Factory
  implements Factory<MicronautAsyncHttpExitEndInterceptor>
{
  /**
   * Used in get() to inject members into each newly constructed interceptor.
   */
  private final MembersInjector<MicronautAsyncHttpExitEndInterceptor>
      micronautAsyncHttpExitEndInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;
  
  public MicronautAsyncHttpExitEndInterceptor_Factory(
      MembersInjector<MicronautAsyncHttpExitEndInterceptor>
          micronautAsyncHttpExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider)
  {
    // Checked only when JVM assertions are enabled; without them a null provider is stored and
    // first fails inside get().
    assert micronautAsyncHttpExitEndInterceptorMembersInjector != null;
    this.micronautAsyncHttpExitEndInterceptorMembersInjector =
        micronautAsyncHttpExitEndInterceptorMembersInjector;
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
  public MicronautAsyncHttpExitEndInterceptor get() {
    // Each call creates a separate interceptor and calls each provider once. The registry obtained
    // here is queried only inside the interceptor constructor.
    return MembersInjectors.injectMembers(
        micronautAsyncHttpExitEndInterceptorMembersInjector,
        new MicronautAsyncHttpExitEndInterceptor(
            argsProvider.get(),
            exitADDRegistrarProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Returns a new factory built from exactly these arguments, in the constructor's order.
   */
  public static Factory<MicronautAsyncHttpExitEndInterceptor> create(
      MembersInjector<MicronautAsyncHttpExitEndInterceptor> micronautAsyncHttpExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    return new MicronautAsyncHttpExitEndInterceptor_Factory(
        micronautAsyncHttpExitEndInterceptorMembersInjector,
        argsProvider,
        exitADDRegistrarProvider,
        asyncExitADDRegInfoRegistryProvider,
        sensitiveDataScrubberProvider);
  }
}
