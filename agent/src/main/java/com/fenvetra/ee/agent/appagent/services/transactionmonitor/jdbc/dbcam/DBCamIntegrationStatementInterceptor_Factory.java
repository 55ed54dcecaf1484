/*
 * Builds DBCamIntegrationStatementInterceptor instances for Dagger. Each get() constructs a new
 * interceptor, handing it the registry pulled from the provider at that moment, and then runs the
 * members injector over it. create() simply wraps the same two dependencies in a new factory, and
 * no instance is cached here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dbcam;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sessiongrabber.DBSessionGrabberRegistry;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DBCamIntegrationStatementInterceptor_Factory implements Factory<DBCamIntegrationStatementInterceptor> {
  private final MembersInjector<DBCamIntegrationStatementInterceptor> dBCamIntegrationStatementInterceptorMembersInjector;

  private final Provider<DBSessionGrabberRegistry> dbSessionGrabberRegistryProvider;

  public DBCamIntegrationStatementInterceptor_Factory(
      MembersInjector<DBCamIntegrationStatementInterceptor> dBCamIntegrationStatementInterceptorMembersInjector,
      Provider<DBSessionGrabberRegistry> dbSessionGrabberRegistryProvider) {
    // The asserts only run when assertions are enabled. Without them, a null dependency is stored
    // and the failure surfaces as a NullPointerException on the first get().
    assert dBCamIntegrationStatementInterceptorMembersInjector != null;
    this.dBCamIntegrationStatementInterceptorMembersInjector = dBCamIntegrationStatementInterceptorMembersInjector;
    assert dbSessionGrabberRegistryProvider != null;
    this.dbSessionGrabberRegistryProvider = dbSessionGrabberRegistryProvider;
  }

  @Override
  public DBCamIntegrationStatementInterceptor get() {
    // Constructor injection comes first and member injection second, so injected fields and
    // methods are not yet set while the interceptor's constructor runs.
    return MembersInjectors.injectMembers(
        dBCamIntegrationStatementInterceptorMembersInjector,
        new DBCamIntegrationStatementInterceptor(dbSessionGrabberRegistryProvider.get()));
  }

  public static Factory<DBCamIntegrationStatementInterceptor> create(
      MembersInjector<DBCamIntegrationStatementInterceptor> dBCamIntegrationStatementInterceptorMembersInjector,
      Provider<DBSessionGrabberRegistry> dbSessionGrabberRegistryProvider) {
    return new DBCamIntegrationStatementInterceptor_Factory(
        dBCamIntegrationStatementInterceptorMembersInjector, dbSessionGrabberRegistryProvider);
  }
}
