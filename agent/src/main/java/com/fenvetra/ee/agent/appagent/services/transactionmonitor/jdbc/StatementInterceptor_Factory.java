/*
 * Dagger factory that builds a StatementInterceptor and then runs the members injector on it. The
 * DBSessionGrabberRegistry is fetched from its provider at construction time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sessiongrabber.DBSessionGrabberRegistry;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class StatementInterceptor_Factory implements Factory<StatementInterceptor> {
  private final MembersInjector<StatementInterceptor> statementInterceptorMembersInjector;
  private final Provider<DBSessionGrabberRegistry> dbSessionGrabberRegistryProvider;

  public StatementInterceptor_Factory(
      MembersInjector<StatementInterceptor> statementInterceptorMembersInjector,
      Provider<DBSessionGrabberRegistry> dbSessionGrabberRegistryProvider) {
    // These asserts run only when the JVM has assertions enabled; otherwise nulls are stored
    // silently.
    assert statementInterceptorMembersInjector != null;
    this.statementInterceptorMembersInjector = statementInterceptorMembersInjector;
    assert dbSessionGrabberRegistryProvider != null;
    this.dbSessionGrabberRegistryProvider = dbSessionGrabberRegistryProvider;
  }

  @Override
  public StatementInterceptor get() {
    // Each call constructs a new instance and fetches a fresh value from the registry provider.
    return MembersInjectors.injectMembers(statementInterceptorMembersInjector, new StatementInterceptor(dbSessionGrabberRegistryProvider.get()));
  }

  public static Factory<StatementInterceptor> create(
      MembersInjector<StatementInterceptor> statementInterceptorMembersInjector,
      Provider<DBSessionGrabberRegistry> dbSessionGrabberRegistryProvider) {
    return new StatementInterceptor_Factory(statementInterceptorMembersInjector, dbSessionGrabberRegistryProvider);
  }
}
