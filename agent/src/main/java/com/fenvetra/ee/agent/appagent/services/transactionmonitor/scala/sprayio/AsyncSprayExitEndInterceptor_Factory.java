/*
 * Dagger factory for AsyncSprayExitEndInterceptor. It holds a members injector plus one provider
 * for each constructor argument. Each get() call pulls a fresh value from every provider,
 * constructs a new interceptor and then runs member injection on it. This class caches no instance
 * itself.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncSprayExitEndInterceptor_Factory implements Factory<AsyncSprayExitEndInterceptor> {
  /**
   * Applied after construction, so any injected members are not yet available inside the
   * interceptor's constructor.
   */
  private final MembersInjector<AsyncSprayExitEndInterceptor> asyncSprayExitEndInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;  
  /**
   * Parameter order matches the interceptor constructor's argument order, and get() relies on that
   * order.
   */
  public AsyncSprayExitEndInterceptor_Factory(
      MembersInjector<AsyncSprayExitEndInterceptor> asyncSprayExitEndInterceptorMembersInjector, 
      Provider<AFTEPConstructorArgs> argsProvider, 
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, 
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, 
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    // These null checks take effect only when the JVM runs with assertions enabled; otherwise a
    // null provider fails later, inside get().
    assert asyncSprayExitEndInterceptorMembersInjector != null;
    this.asyncSprayExitEndInterceptorMembersInjector = asyncSprayExitEndInterceptorMembersInjector;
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
  public AsyncSprayExitEndInterceptor get() {
    // Providers are queried left to right in constructor-parameter order. The new instance then
    // passes through the members injector, and injectMembers' result is what the caller receives.
    return MembersInjectors.injectMembers(asyncSprayExitEndInterceptorMembersInjector, new AsyncSprayExitEndInterceptor(argsProvider.get(), asyncExitADDRegInfoRegistryProvider.get(), exitADDRegistrarProvider.get(), sensitiveDataScrubberProvider.get()));
  }

  /**
   * Static entry point with the same arguments as the constructor; it only wraps them in a new
   * factory.
   */
  public static Factory<AsyncSprayExitEndInterceptor> create(
      MembersInjector<AsyncSprayExitEndInterceptor> asyncSprayExitEndInterceptorMembersInjector, 
      Provider<AFTEPConstructorArgs> argsProvider, 
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, 
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, 
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    return new AsyncSprayExitEndInterceptor_Factory(asyncSprayExitEndInterceptorMembersInjector, argsProvider, asyncExitADDRegInfoRegistryProvider, exitADDRegistrarProvider, sensitiveDataScrubberProvider);
  }
}
