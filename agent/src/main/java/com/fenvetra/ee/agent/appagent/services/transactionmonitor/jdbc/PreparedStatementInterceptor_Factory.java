/*
 * Dagger factory that builds PreparedStatementInterceptor objects. Each get() call constructs a
 * new interceptor from the SQLDataCollectorUtil that the provider supplies, then passes it to the
 * members injector so its injected members are filled before it is returned. The static create
 * method wires the two collaborators into a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class PreparedStatementInterceptor_Factory implements Factory<PreparedStatementInterceptor> {
  private final MembersInjector<PreparedStatementInterceptor>
      preparedStatementInterceptorMembersInjector;

  private final Provider<SQLDataCollectorUtil> sqlDataCollectorUtilProvider;

  public PreparedStatementInterceptor_Factory(
      MembersInjector<PreparedStatementInterceptor> preparedStatementInterceptorMembersInjector,
      Provider<SQLDataCollectorUtil> sqlDataCollectorUtilProvider) {
    // These asserts only run when the JVM has assertions enabled; otherwise a null argument is
    // stored as is.
    assert preparedStatementInterceptorMembersInjector != null;
    this.preparedStatementInterceptorMembersInjector =
        preparedStatementInterceptorMembersInjector;
    assert sqlDataCollectorUtilProvider != null;
    this.sqlDataCollectorUtilProvider = sqlDataCollectorUtilProvider;
  }

  @Override
  public PreparedStatementInterceptor get() {
    // Constructor injection happens first and member injection second, so members set by the
    // injector are not yet present while the constructor runs.
    return MembersInjectors.injectMembers(
        preparedStatementInterceptorMembersInjector,
        new PreparedStatementInterceptor(sqlDataCollectorUtilProvider.get()));
  }

  public static Factory<PreparedStatementInterceptor> create(
      MembersInjector<PreparedStatementInterceptor>
          preparedStatementInterceptorMembersInjector,
      Provider<SQLDataCollectorUtil> sqlDataCollectorUtilProvider) {
    return new PreparedStatementInterceptor_Factory(
        preparedStatementInterceptorMembersInjector, sqlDataCollectorUtilProvider);
  }
}
