/*
 * Dagger factory for BatchSqlQueryDetailStringUtil: create() wraps a JDBCConfiguration provider,
 * and each get() asks that provider for a configuration and passes it to a new instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BatchSqlQueryDetailStringUtil_Factory implements Factory<BatchSqlQueryDetailStringUtil> {
  private final Provider<JDBCConfiguration> jdbcConfigurationProvider;

  public BatchSqlQueryDetailStringUtil_Factory(Provider<JDBCConfiguration> jdbcConfigurationProvider) {
    // Checked only when assertions are enabled; otherwise a null provider is stored and get()
    // throws NullPointerException.
    assert jdbcConfigurationProvider != null;
    this.jdbcConfigurationProvider = jdbcConfigurationProvider;
  }

  @Override
  public BatchSqlQueryDetailStringUtil get() {
    return new BatchSqlQueryDetailStringUtil(jdbcConfigurationProvider.get());
  }

  public static Factory<BatchSqlQueryDetailStringUtil> create(Provider<JDBCConfiguration> jdbcConfigurationProvider) {
    return new BatchSqlQueryDetailStringUtil_Factory(jdbcConfigurationProvider);
  }
}
