/*
 * Dagger factory for Oc4JWSBackendResolver. Each get() constructs a new resolver with no arguments
 * and runs the members injector on it before returning it, and create() builds the same factory as
 * the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class Oc4JWSBackendResolver_Factory implements Factory<Oc4JWSBackendResolver> {
  private final MembersInjector<Oc4JWSBackendResolver> oc4JWSBackendResolverMembersInjector;

  public Oc4JWSBackendResolver_Factory(
      MembersInjector<Oc4JWSBackendResolver> oc4JWSBackendResolverMembersInjector) {
    // Checked only when JVM assertions are enabled.
    assert oc4JWSBackendResolverMembersInjector != null;
    this.oc4JWSBackendResolverMembersInjector = oc4JWSBackendResolverMembersInjector;
  }

  @Override
  public Oc4JWSBackendResolver get() {
    return MembersInjectors.injectMembers(
        oc4JWSBackendResolverMembersInjector, new Oc4JWSBackendResolver());
  }

  public static Factory<Oc4JWSBackendResolver> create(
      MembersInjector<Oc4JWSBackendResolver> oc4JWSBackendResolverMembersInjector) {
    return new Oc4JWSBackendResolver_Factory(oc4JWSBackendResolverMembersInjector);
  }
}
