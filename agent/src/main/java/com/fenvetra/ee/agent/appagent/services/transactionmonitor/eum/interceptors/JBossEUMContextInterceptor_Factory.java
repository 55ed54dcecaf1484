/*
 * Dagger factory for JBossEUMContextInterceptor. The constructor only stores a members injector
 * and a provider of AsyncPayloadContextMap. get asks the provider for a map, passes it to the
 * interceptor's constructor, runs the members injector on the new object and returns it. The
 * static create builds the factory from the same two collaborators.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JBossEUMContextInterceptor_Factory implements Factory<JBossEUMContextInterceptor> {
  private final MembersInjector<JBossEUMContextInterceptor> jBossEUMContextInterceptorMembersInjector;
  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  public JBossEUMContextInterceptor_Factory(
      MembersInjector<JBossEUMContextInterceptor> jBossEUMContextInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider) {
    // These null checks are assert statements, so they run only when the JVM has assertions
    // enabled.
    assert jBossEUMContextInterceptorMembersInjector != null;
    this.jBossEUMContextInterceptorMembersInjector = jBossEUMContextInterceptorMembersInjector;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
  }

  @Override
  public JBossEUMContextInterceptor get() {
    // Each call builds a new interceptor and asks the provider again, because this factory caches
    // nothing itself.
    return MembersInjectors.injectMembers(
        jBossEUMContextInterceptorMembersInjector,
        new JBossEUMContextInterceptor(asyncPayloadContextMapProvider.get()));
  }

  public static Factory<JBossEUMContextInterceptor> create(
      MembersInjector<JBossEUMContextInterceptor> jBossEUMContextInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider) {
    return new JBossEUMContextInterceptor_Factory(
        jBossEUMContextInterceptorMembersInjector, asyncPayloadContextMapProvider);
  }
}
