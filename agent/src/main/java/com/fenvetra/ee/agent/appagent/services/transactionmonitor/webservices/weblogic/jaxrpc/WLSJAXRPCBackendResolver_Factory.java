/*
 * Builds WLSJAXRPCBackendResolver instances for dependency injection: get() calls the no-argument
 * constructor, then hands the new object to the stored members injector before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class WLSJAXRPCBackendResolver_Factory implements Factory<WLSJAXRPCBackendResolver> {
  private final MembersInjector<WLSJAXRPCBackendResolver> wLSJAXRPCBackendResolverMembersInjector;
  
  public WLSJAXRPCBackendResolver_Factory(MembersInjector<WLSJAXRPCBackendResolver> wLSJAXRPCBackendResolverMembersInjector){  
    // Java asserts run only when assertions are enabled, so without them a null injector is
    // accepted here.
    assert wLSJAXRPCBackendResolverMembersInjector != null;
    this.wLSJAXRPCBackendResolverMembersInjector = wLSJAXRPCBackendResolverMembersInjector;
  }

  @Override
  public WLSJAXRPCBackendResolver get() {
    // Each call creates a new resolver, so the single-instance marking on the class is not
    // enforced by this method.
    return MembersInjectors.injectMembers(
        wLSJAXRPCBackendResolverMembersInjector, 
        new WLSJAXRPCBackendResolver());
  }

  public static Factory<WLSJAXRPCBackendResolver> create(MembersInjector<WLSJAXRPCBackendResolver> wLSJAXRPCBackendResolverMembersInjector) {
    return new WLSJAXRPCBackendResolver_Factory(wLSJAXRPCBackendResolverMembersInjector);
  }
}
