/*
 * Dagger factory that builds ApacheHTTPAsyncClientStartInterceptor from an ATEPConstructorArgs
 * provider and then applies member injection to the result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ApacheHTTPAsyncClientStartInterceptor_Factory implements
    Factory<ApacheHTTPAsyncClientStartInterceptor> {
  private final MembersInjector<ApacheHTTPAsyncClientStartInterceptor> apacheHTTPAsyncClientStartInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;

  public ApacheHTTPAsyncClientStartInterceptor_Factory(
      MembersInjector<ApacheHTTPAsyncClientStartInterceptor> apacheHTTPAsyncClientStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    // Checked only when assertions are enabled; without -ea a null is stored and surfaces as a
    // NullPointerException in get().
    assert apacheHTTPAsyncClientStartInterceptorMembersInjector != null;
    this.apacheHTTPAsyncClientStartInterceptorMembersInjector = apacheHTTPAsyncClientStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public ApacheHTTPAsyncClientStartInterceptor get() {
    // Each call pulls args from the provider and constructs a new interceptor; members are
    // injected after the constructor has run.
    return MembersInjectors.injectMembers(apacheHTTPAsyncClientStartInterceptorMembersInjector,
        new ApacheHTTPAsyncClientStartInterceptor(argsProvider.get()));
  }

  public static Factory<ApacheHTTPAsyncClientStartInterceptor> create(
      MembersInjector<ApacheHTTPAsyncClientStartInterceptor> apacheHTTPAsyncClientStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    // Same as the constructor, exposed as a static method; it performs no extra validation.
    return new ApacheHTTPAsyncClientStartInterceptor_Factory(
        apacheHTTPAsyncClientStartInterceptorMembersInjector, argsProvider);
  }
}
