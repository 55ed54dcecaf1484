/*
 * Builds SDKAsyncExitPointStartInterceptor instances for dependency injection. Each get() takes a
 * fresh ATEPConstructorArgs from its provider, calls the interceptor's constructor, then runs
 * member injection on the new object before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SDKAsyncExitPointStartInterceptor_Factory implements Factory<SDKAsyncExitPointStartInterceptor> {
  private final MembersInjector<SDKAsyncExitPointStartInterceptor> sDKAsyncExitPointStartInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;

  public SDKAsyncExitPointStartInterceptor_Factory(
      MembersInjector<SDKAsyncExitPointStartInterceptor> sDKAsyncExitPointStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {  
    // These asserts run only when assertions are enabled; otherwise a null argument surfaces
    // later, on the first get().
    assert sDKAsyncExitPointStartInterceptorMembersInjector != null;
    this.sDKAsyncExitPointStartInterceptorMembersInjector = sDKAsyncExitPointStartInterceptorMembersInjector;  
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public SDKAsyncExitPointStartInterceptor get() {  
    // Construction comes before member injection, so injected members are not yet set while the
    // constructor runs.
    return MembersInjectors.injectMembers(sDKAsyncExitPointStartInterceptorMembersInjector, new SDKAsyncExitPointStartInterceptor(argsProvider.get()));
  }

  public static Factory<SDKAsyncExitPointStartInterceptor> create(
      MembersInjector<SDKAsyncExitPointStartInterceptor> sDKAsyncExitPointStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {    
    // Same result as calling the constructor directly.
    return new SDKAsyncExitPointStartInterceptor_Factory(sDKAsyncExitPointStartInterceptorMembersInjector, argsProvider);
  }
}
