/*
 * Dagger factory for SQLDataCollectorUtil, with no members injector. get() constructs a new
 * instance from the current JDBCConfiguration and SqlCacheHolder provider values. The static
 * create method builds the factory from those two providers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SQLDataCollectorUtil_Factory implements Factory<SQLDataCollectorUtil> {
  private final Provider<JDBCConfiguration> jdbcConfigurationProvider;

  private final Provider<SqlCacheHolder> sqlCacheHolderProvider;

  public SQLDataCollectorUtil_Factory(
      Provider<JDBCConfiguration> jdbcConfigurationProvider,
      Provider<SqlCacheHolder> sqlCacheHolderProvider) {
    // The non-null checks run only when assertions are enabled in the JVM.
    assert jdbcConfigurationProvider != null;
    this.jdbcConfigurationProvider = jdbcConfigurationProvider;
    assert sqlCacheHolderProvider != null;
    this.sqlCacheHolderProvider = sqlCacheHolderProvider;
  }

  @Override
  public SQLDataCollectorUtil get() {
    // Each call makes a new object; sharing one instance is left to how the graph scopes this
    // factory.
    return new SQLDataCollectorUtil(jdbcConfigurationProvider.get(), sqlCacheHolderProvider.get());
  }

  public static Factory<SQLDataCollectorUtil> create(
      Provider<JDBCConfiguration> jdbcConfigurationProvider,
      Provider<SqlCacheHolder> sqlCacheHolderProvider) {
    return new SQLDataCollectorUtil_Factory(jdbcConfigurationProvider, sqlCacheHolderProvider);
  }
}
