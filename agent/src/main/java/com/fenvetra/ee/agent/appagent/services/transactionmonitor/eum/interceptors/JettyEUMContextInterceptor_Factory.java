/*
 * Dagger factory for JettyEUMContextInterceptor. It holds a members injector and a provider of
 * AsyncPayloadContextMap. On each get it builds the interceptor from a freshly provided map and
 * runs member injection on it before returning it. The static create wraps the two collaborators
 * in a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JettyEUMContextInterceptor_Factory
    implements Factory<JettyEUMContextInterceptor> {
  private final MembersInjector<JettyEUMContextInterceptor>
      jettyEUMContextInterceptorMembersInjector;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  public JettyEUMContextInterceptor_Factory(
      MembersInjector<JettyEUMContextInterceptor> jettyEUMContextInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider) {
    // Assertions guard against null arguments only when the JVM runs with assertions enabled, so
    // otherwise a null is stored silently.
    assert jettyEUMContextInterceptorMembersInjector != null;
    this.jettyEUMContextInterceptorMembersInjector = jettyEUMContextInterceptorMembersInjector;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
  }

  @Override
  public JettyEUMContextInterceptor get() {
    // No instance is kept here: each call constructs a new interceptor and requests a new map from
    // the provider.
    return MembersInjectors.injectMembers(
        jettyEUMContextInterceptorMembersInjector,
        new JettyEUMContextInterceptor(asyncPayloadContextMapProvider.get()));
  }

  public static Factory<JettyEUMContextInterceptor> create(
      MembersInjector<JettyEUMContextInterceptor> jettyEUMContextInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider) {
    return new JettyEUMContextInterceptor_Factory(
        jettyEUMContextInterceptorMembersInjector, asyncPayloadContextMapProvider);
  }
}
