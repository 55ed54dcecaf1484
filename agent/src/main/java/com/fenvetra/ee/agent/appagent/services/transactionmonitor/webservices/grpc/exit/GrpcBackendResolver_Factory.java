/*
 * Supplies GrpcBackendResolver instances to Dagger by calling its no-argument constructor and then
 * applying the stored members injector to the new object; create is the static entry point. Each
 * get() call builds a new resolver.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class GrpcBackendResolver_Factory implements Factory<GrpcBackendResolver> {
  private final MembersInjector<GrpcBackendResolver> grpcBackendResolverMembersInjector;

  public GrpcBackendResolver_Factory(
      MembersInjector<GrpcBackendResolver> grpcBackendResolverMembersInjector) {
    // Checked only when assertions are enabled; a null injector would otherwise fail at the first
    // get().
    assert grpcBackendResolverMembersInjector != null;
    this.grpcBackendResolverMembersInjector = grpcBackendResolverMembersInjector;
  }

  @Override
  public GrpcBackendResolver get() {
    return MembersInjectors.injectMembers(
        grpcBackendResolverMembersInjector, new GrpcBackendResolver());
  }

  public static Factory<GrpcBackendResolver> create(
      MembersInjector<GrpcBackendResolver> grpcBackendResolverMembersInjector) {
    return new GrpcBackendResolver_Factory(grpcBackendResolverMembersInjector);
  }
}
