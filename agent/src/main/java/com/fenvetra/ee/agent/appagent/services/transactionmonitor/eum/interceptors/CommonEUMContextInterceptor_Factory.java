/*
 * Builds CommonEUMContextInterceptor instances for dependency injection. get() takes an async map
 * from the provider, constructs the interceptor with it, runs the members injector on the new
 * object and returns it. create is a static shorthand for the constructor, and the constructor
 * asserts that both collaborators are non-null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class CommonEUMContextInterceptor_Factory implements Factory<CommonEUMContextInterceptor> {
  private final MembersInjector<CommonEUMContextInterceptor> commonEUMContextInterceptorMembersInjector;
  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  public CommonEUMContextInterceptor_Factory(MembersInjector<CommonEUMContextInterceptor> commonEUMContextInterceptorMembersInjector, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider) {
    assert commonEUMContextInterceptorMembersInjector != null;
    this.commonEUMContextInterceptorMembersInjector = commonEUMContextInterceptorMembersInjector;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
  }

  @Override
  public CommonEUMContextInterceptor get() {
    // The provider is asked for a map on every get call; whether the map is shared depends on that
    // provider.
    return MembersInjectors.injectMembers(commonEUMContextInterceptorMembersInjector, new CommonEUMContextInterceptor(asyncPayloadContextMapProvider.get()));
  }

  public static Factory<CommonEUMContextInterceptor> create(MembersInjector<CommonEUMContextInterceptor> commonEUMContextInterceptorMembersInjector, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider) {
    return new CommonEUMContextInterceptor_Factory(commonEUMContextInterceptorMembersInjector, asyncPayloadContextMapProvider);
  }
}
