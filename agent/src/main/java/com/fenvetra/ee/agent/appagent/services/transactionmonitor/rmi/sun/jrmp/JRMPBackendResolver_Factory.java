/*
 * Dagger factory that creates a JRMPBackendResolver with its no-argument constructor and then runs
 * the members injector on it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class JRMPBackendResolver_Factory implements Factory<JRMPBackendResolver> {
  private final MembersInjector<JRMPBackendResolver> jRMPBackendResolverMembersInjector;
  
  public JRMPBackendResolver_Factory(MembersInjector<JRMPBackendResolver> jRMPBackendResolverMembersInjector){  
    // This check runs only when JVM assertions are enabled.
    assert jRMPBackendResolverMembersInjector != null;
    this.jRMPBackendResolverMembersInjector = jRMPBackendResolverMembersInjector;
  }

  @Override
  public JRMPBackendResolver get() {  
    // Each get() builds a new instance.
    return MembersInjectors.injectMembers(jRMPBackendResolverMembersInjector, new JRMPBackendResolver());
  }
  
  public static Factory<JRMPBackendResolver> create(MembersInjector<JRMPBackendResolver> jRMPBackendResolverMembersInjector) {  
    return new JRMPBackendResolver_Factory(jRMPBackendResolverMembersInjector);
  }
}
