/*
 * Dagger factory for NoArgsEUMContextInterceptor. The constructor stores a members injector and a
 * provider of AsyncPayloadContextMap. get obtains a map from the provider, constructs the
 * interceptor with it, applies member injection and returns the result. The static create is a
 * shorthand that returns a new factory over the same pair.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NoArgsEUMContextInterceptor_Factory
    implements Factory<NoArgsEUMContextInterceptor> {
  private final MembersInjector<NoArgsEUMContextInterceptor>
      noArgsEUMContextInterceptorMembersInjector;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  public NoArgsEUMContextInterceptor_Factory(
      MembersInjector<NoArgsEUMContextInterceptor> noArgsEUMContextInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider) {
    // These checks are asserts, so with assertions disabled a null injector or provider is stored
    // and fails only later, in get.
    assert noArgsEUMContextInterceptorMembersInjector != null;
    this.noArgsEUMContextInterceptorMembersInjector = noArgsEUMContextInterceptorMembersInjector;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
  }

  @Override
  public NoArgsEUMContextInterceptor get() {
    // The interceptor's constructor runs before member injection, so any injected fields are not
    // yet set while the constructor executes.
    return MembersInjectors.injectMembers(
        noArgsEUMContextInterceptorMembersInjector,
        new NoArgsEUMContextInterceptor(asyncPayloadContextMapProvider.get()));
  }

  public static Factory<NoArgsEUMContextInterceptor> create(
      MembersInjector<NoArgsEUMContextInterceptor> noArgsEUMContextInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider) {
    return new NoArgsEUMContextInterceptor_Factory(
        noArgsEUMContextInterceptorMembersInjector, asyncPayloadContextMapProvider);
  }
}
