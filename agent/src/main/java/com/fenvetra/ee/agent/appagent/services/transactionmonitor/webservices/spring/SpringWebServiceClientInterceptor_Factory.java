/*
 * Builds a SpringWebServiceClientInterceptor on each get() call, taking the constructor arguments
 * and backend resolver from their providers at that moment and then running the members injector
 * on the new instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final  class SpringWebServiceClientInterceptor_Factory implements Factory<SpringWebServiceClientInterceptor> {
  private final MembersInjector<SpringWebServiceClientInterceptor> springWebServiceClientInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<SpringWebServiceBackendResolver> springWebServiceBackendResolverProvider;

  /**
   * All three dependencies are held as given; each null check runs only when JVM assertions are
   * enabled.
   */
  public SpringWebServiceClientInterceptor_Factory(MembersInjector<SpringWebServiceClientInterceptor> springWebServiceClientInterceptorMembersInjector,   Provider<AFTEPConstructorArgs> argsProvider,   Provider<SpringWebServiceBackendResolver> springWebServiceBackendResolverProvider) {  
    assert springWebServiceClientInterceptorMembersInjector != null;
    this.springWebServiceClientInterceptorMembersInjector = springWebServiceClientInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert springWebServiceBackendResolverProvider != null;
    this.springWebServiceBackendResolverProvider = springWebServiceBackendResolverProvider;
  }

  @Override
  public SpringWebServiceClientInterceptor get() {
    // Both providers are queried on every call, so whether successive interceptors share one
    // resolver depends on how that provider is scoped.
    return MembersInjectors.injectMembers(
        springWebServiceClientInterceptorMembersInjector, new SpringWebServiceClientInterceptor(argsProvider.get(), springWebServiceBackendResolverProvider.get()));
  }

  /**
   * Static shorthand for the constructor with the same three dependencies.
   */
  public static Factory<SpringWebServiceClientInterceptor> create(MembersInjector<SpringWebServiceClientInterceptor> springWebServiceClientInterceptorMembersInjector,   Provider<AFTEPConstructorArgs> argsProvider,   Provider<SpringWebServiceBackendResolver> springWebServiceBackendResolverProvider) {
    return new SpringWebServiceClientInterceptor_Factory(springWebServiceClientInterceptorMembersInjector, argsProvider, springWebServiceBackendResolverProvider);
  }
}
