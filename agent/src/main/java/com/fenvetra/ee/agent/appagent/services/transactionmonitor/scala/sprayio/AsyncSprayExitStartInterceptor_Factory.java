/*
 * Dagger factory for AsyncSprayExitStartInterceptor. Each get() call constructs a new interceptor
 * from the ATEPConstructorArgs provider and then passes it through the members injector. This
 * factory stores no instance between calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncSprayExitStartInterceptor_Factory implements Factory<AsyncSprayExitStartInterceptor> {
  private final MembersInjector<AsyncSprayExitStartInterceptor> asyncSprayExitStartInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;  
  public AsyncSprayExitStartInterceptor_Factory(
      MembersInjector<AsyncSprayExitStartInterceptor> asyncSprayExitStartInterceptorMembersInjector, 
      Provider<ATEPConstructorArgs> argsProvider) {  
    // These checks run only when assertions are enabled; without them, a null argument surfaces as
    // a failure inside get().
    assert asyncSprayExitStartInterceptorMembersInjector != null;
    this.asyncSprayExitStartInterceptorMembersInjector = asyncSprayExitStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public AsyncSprayExitStartInterceptor get() {
    // Construction comes first and member injection second, so the constructor cannot rely on
    // members that are injected afterwards.
    return MembersInjectors.injectMembers(asyncSprayExitStartInterceptorMembersInjector, new AsyncSprayExitStartInterceptor(argsProvider.get()));
  }

  /**
   * Static convenience wrapper that forwards both arguments unchanged to the constructor.
   */
  public static Factory<AsyncSprayExitStartInterceptor> create(
      MembersInjector<AsyncSprayExitStartInterceptor> asyncSprayExitStartInterceptorMembersInjector, 
      Provider<ATEPConstructorArgs> argsProvider) {  
    return new AsyncSprayExitStartInterceptor_Factory(asyncSprayExitStartInterceptorMembersInjector, argsProvider);
  }
}
