/*
 * Implements Dagger's Factory for JDBCInterceptorsContainer. It keeps one Provider per constructor
 * argument. Each get() asks every provider for a value and passes the five results to the
 * constructor in parameter order. The static create method is another way to build the factory,
 * returned as the Factory interface.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dbcam.DBCamIntegrationPreparedStatementInterceptor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JDBCInterceptorsContainer_Factory implements Factory<JDBCInterceptorsContainer> {
  private final Provider<PreparedStatementInterceptor> preparedStatementInterceptorProvider;
  private final Provider<PreparedStatementBindInterceptor> preparedStatementBindInterceptorProvider;
  private final Provider<PreparedStatementNullBindInterceptor> preparedStatementNullBindInterceptorProvider;
  private final Provider<DBCamIntegrationPreparedStatementInterceptor> dbCamIntegrationPreparedStatementInterceptorProvider;
  private final Provider<UpdateBatchInterceptor> updateBatchInterceptorProvider;

  /**
   * The null checks are Java assertions, so they only run when assertions are enabled in the JVM.
   * Otherwise a null provider is stored silently and fails with a NullPointerException on the
   * first get().
   */
  public JDBCInterceptorsContainer_Factory(
      Provider<PreparedStatementInterceptor> preparedStatementInterceptorProvider,
      Provider<PreparedStatementBindInterceptor> preparedStatementBindInterceptorProvider,
      Provider<PreparedStatementNullBindInterceptor> preparedStatementNullBindInterceptorProvider,
      Provider<DBCamIntegrationPreparedStatementInterceptor> dbCamIntegrationPreparedStatementInterceptorProvider,
      Provider<UpdateBatchInterceptor> updateBatchInterceptorProvider) {
    assert preparedStatementInterceptorProvider != null;
    this.preparedStatementInterceptorProvider = preparedStatementInterceptorProvider;
    assert preparedStatementBindInterceptorProvider != null;
    this.preparedStatementBindInterceptorProvider = preparedStatementBindInterceptorProvider;
    assert preparedStatementNullBindInterceptorProvider != null;
    this.preparedStatementNullBindInterceptorProvider = preparedStatementNullBindInterceptorProvider;
    assert dbCamIntegrationPreparedStatementInterceptorProvider != null;
    this.dbCamIntegrationPreparedStatementInterceptorProvider = dbCamIntegrationPreparedStatementInterceptorProvider;
    assert updateBatchInterceptorProvider != null;
    this.updateBatchInterceptorProvider = updateBatchInterceptorProvider;
  }

  @Override
  public JDBCInterceptorsContainer get() {
    // The factory keeps no instance of its own, so each call builds a new container from whatever
    // the providers return at that moment.
    return new JDBCInterceptorsContainer(
        preparedStatementInterceptorProvider.get(),
        preparedStatementBindInterceptorProvider.get(),
        preparedStatementNullBindInterceptorProvider.get(),
        dbCamIntegrationPreparedStatementInterceptorProvider.get(),
        updateBatchInterceptorProvider.get());
  }

  /**
   * Does the same as the constructor, but returns the Factory interface type, so callers do not
   * depend on this concrete class.
   */
  public static Factory<JDBCInterceptorsContainer> create(
      Provider<PreparedStatementInterceptor> preparedStatementInterceptorProvider,
      Provider<PreparedStatementBindInterceptor> preparedStatementBindInterceptorProvider,
      Provider<PreparedStatementNullBindInterceptor> preparedStatementNullBindInterceptorProvider,
      Provider<DBCamIntegrationPreparedStatementInterceptor> dbCamIntegrationPreparedStatementInterceptorProvider,
      Provider<UpdateBatchInterceptor> updateBatchInterceptorProvider) {
    return new JDBCInterceptorsContainer_Factory(
        preparedStatementInterceptorProvider, preparedStatementBindInterceptorProvider, preparedStatementNullBindInterceptorProvider, dbCamIntegrationPreparedStatementInterceptorProvider, updateBatchInterceptorProvider);
  }
}
