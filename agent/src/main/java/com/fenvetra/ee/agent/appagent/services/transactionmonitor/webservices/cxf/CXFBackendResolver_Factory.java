/*
 * Builds CXFBackendResolver instances for dependency injection. get() calls the no-argument
 * constructor, then passes the new object through the stored members injector before returning it.
 * The static create() method wraps a given members injector in a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class CXFBackendResolver_Factory implements Factory<CXFBackendResolver> {
  private final MembersInjector<CXFBackendResolver> cXFBackendResolverMembersInjector;

  public CXFBackendResolver_Factory(
      MembersInjector<CXFBackendResolver> cXFBackendResolverMembersInjector) {  assert cXFBackendResolverMembersInjector != null;
    this.cXFBackendResolverMembersInjector = cXFBackendResolverMembersInjector;
  }

  @Override
  public CXFBackendResolver get() {
    return MembersInjectors.injectMembers(cXFBackendResolverMembersInjector, new CXFBackendResolver());
  }

  public static Factory<CXFBackendResolver> create(
      MembersInjector<CXFBackendResolver> cXFBackendResolverMembersInjector) {
    return new CXFBackendResolver_Factory(cXFBackendResolverMembersInjector);
  }
}
