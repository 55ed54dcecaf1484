/*
 * Creates WASJAXRPCBackendResolver for Dagger by calling its no-argument constructor and then
 * applying the members injector. create wraps a given injector in a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final  class WASJAXRPCBackendResolver_Factory implements Factory<WASJAXRPCBackendResolver> {
  private final MembersInjector<WASJAXRPCBackendResolver> wASJAXRPCBackendResolverMembersInjector;

  public WASJAXRPCBackendResolver_Factory(MembersInjector<WASJAXRPCBackendResolver> wASJAXRPCBackendResolverMembersInjector) {  
    // The null check runs only with Java assertions enabled.
    assert wASJAXRPCBackendResolverMembersInjector != null;
    this.wASJAXRPCBackendResolverMembersInjector = wASJAXRPCBackendResolverMembersInjector;
  }

  @Override
  public WASJAXRPCBackendResolver get() {    
    // Each get() call constructs a new resolver instance before injecting members into it.
    return MembersInjectors.injectMembers(wASJAXRPCBackendResolverMembersInjector, new WASJAXRPCBackendResolver());
  }

  public static Factory<WASJAXRPCBackendResolver> create(MembersInjector<WASJAXRPCBackendResolver> wASJAXRPCBackendResolverMembersInjector) {  
    return new WASJAXRPCBackendResolver_Factory(wASJAXRPCBackendResolverMembersInjector);
  }
}
