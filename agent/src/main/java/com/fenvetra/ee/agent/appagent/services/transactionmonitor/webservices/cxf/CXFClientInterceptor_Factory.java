/*
 * Dependency-injection factory for CXFClientInterceptor. Each get() call takes a value from each
 * of the two providers, passes them to the interceptor's constructor, then runs the members
 * injector on the result. Whether the providers return shared or new objects is up to them. The
 * static create() method wraps the three dependencies in a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class CXFClientInterceptor_Factory implements Factory<CXFClientInterceptor> {
  private final MembersInjector<CXFClientInterceptor> cXFClientInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<CXFBackendResolver> cxfBackendResolverProvider;

  public CXFClientInterceptor_Factory(
      MembersInjector<CXFClientInterceptor> cXFClientInterceptorMembersInjector, 
      Provider<AFTEPConstructorArgs> argsProvider, 
      Provider<CXFBackendResolver> cxfBackendResolverProvider) {  assert cXFClientInterceptorMembersInjector != null;
    this.cXFClientInterceptorMembersInjector = cXFClientInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert cxfBackendResolverProvider != null;
    this.cxfBackendResolverProvider = cxfBackendResolverProvider;
  }

  @Override
  public CXFClientInterceptor get() {
    // Both providers are called before the constructor runs, because the constructor needs the
    // resolver at hand to pass it the transaction monitor.
    return MembersInjectors.injectMembers(
        cXFClientInterceptorMembersInjector, 
        new CXFClientInterceptor(argsProvider.get(), cxfBackendResolverProvider.get()));
  }

  public static Factory<CXFClientInterceptor> create(
      MembersInjector<CXFClientInterceptor> cXFClientInterceptorMembersInjector, 
      Provider<AFTEPConstructorArgs> argsProvider, 
      Provider<CXFBackendResolver> cxfBackendResolverProvider) {
    return new CXFClientInterceptor_Factory(cXFClientInterceptorMembersInjector, argsProvider, cxfBackendResolverProvider);
  }
}
