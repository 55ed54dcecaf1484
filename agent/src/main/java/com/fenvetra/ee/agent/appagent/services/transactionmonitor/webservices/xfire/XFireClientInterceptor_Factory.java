/*
 * A Dagger factory for XFireClientInterceptor. Each get() asks the two providers for constructor
 * arguments and constructs the interceptor. The interceptor's constructor passes its transaction
 * monitor to the resolver it receives, and the factory then runs the members injector on the
 * result. The static create method wires the members injector and both providers into a new
 * factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * A {@link Factory} implementation for {@link XFireClientInterceptor}.
 */
public final class XFireClientInterceptor_Factory implements Factory<XFireClientInterceptor> {
  private final MembersInjector<XFireClientInterceptor> xFireClientInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<XFireBackendResolver> xFireBackendResolverProvider;

  public XFireClientInterceptor_Factory(
      MembersInjector<XFireClientInterceptor> xFireClientInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<XFireBackendResolver> xFireBackendResolverProvider) {
    // Each assert rejects a null collaborator only when assertions are enabled. Without them, a
    // null provider surfaces as a NullPointerException inside get().
    assert xFireClientInterceptorMembersInjector != null;
    this.xFireClientInterceptorMembersInjector = xFireClientInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert xFireBackendResolverProvider != null;
    this.xFireBackendResolverProvider = xFireBackendResolverProvider;
  }

  @Override
  public XFireClientInterceptor get() {
    // Each call constructs a new interceptor. That means setTransactionMonitor runs again on
    // whatever resolver the provider returns.
    return MembersInjectors.injectMembers(
        xFireClientInterceptorMembersInjector,
        new XFireClientInterceptor(argsProvider.get(), xFireBackendResolverProvider.get()));
  }

  public static Factory<XFireClientInterceptor> create(
      MembersInjector<XFireClientInterceptor> xFireClientInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<XFireBackendResolver> xFireBackendResolverProvider) {
    // A plain wrapper over the constructor, taking the same three collaborators in the same order.
    return new XFireClientInterceptor_Factory(
        xFireClientInterceptorMembersInjector, argsProvider, xFireBackendResolverProvider);
  }
}
