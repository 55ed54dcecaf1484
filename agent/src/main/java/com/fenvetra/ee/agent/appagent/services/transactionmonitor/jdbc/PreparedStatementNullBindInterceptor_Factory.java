/*
 * Dagger factory for PreparedStatementNullBindInterceptor. get() builds a new interceptor from the
 * current SqlCacheHolder and JDBCConfiguration provider values and runs the members injector on it
 * before returning it. Since get() constructs a new object on each call, whether callers share one
 * instance depends on how the graph scopes this factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class PreparedStatementNullBindInterceptor_Factory
    implements Factory<PreparedStatementNullBindInterceptor> {
  private final MembersInjector<PreparedStatementNullBindInterceptor>
      preparedStatementNullBindInterceptorMembersInjector;

  private final Provider<SqlCacheHolder> sqlCacheHolderProvider;

  private final Provider<JDBCConfiguration> jdbcConfigurationProvider;

  public PreparedStatementNullBindInterceptor_Factory(
      MembersInjector<PreparedStatementNullBindInterceptor>
          preparedStatementNullBindInterceptorMembersInjector,
      Provider<SqlCacheHolder> sqlCacheHolderProvider,
      Provider<JDBCConfiguration> jdbcConfigurationProvider) {
    // Null checks take effect only when JVM assertions are enabled; without them a null is stored
    // as is.
    assert preparedStatementNullBindInterceptorMembersInjector != null;
    this.preparedStatementNullBindInterceptorMembersInjector =
        preparedStatementNullBindInterceptorMembersInjector;
    assert sqlCacheHolderProvider != null;
    this.sqlCacheHolderProvider = sqlCacheHolderProvider;
    assert jdbcConfigurationProvider != null;
    this.jdbcConfigurationProvider = jdbcConfigurationProvider;
  }

  @Override
  public PreparedStatementNullBindInterceptor get() {
    // Both providers are queried on every get() call, cache holder first and then configuration,
    // and the interceptor's constructor runs before member injection.
    return MembersInjectors.injectMembers(
        preparedStatementNullBindInterceptorMembersInjector,
        new PreparedStatementNullBindInterceptor(
            sqlCacheHolderProvider.get(), jdbcConfigurationProvider.get()));
  }

  /**
   * Static entry point for wiring this factory; it only forwards its arguments to the constructor.
   */
  public static Factory<PreparedStatementNullBindInterceptor> create(
      MembersInjector<PreparedStatementNullBindInterceptor>
          preparedStatementNullBindInterceptorMembersInjector,
      Provider<SqlCacheHolder> sqlCacheHolderProvider,
      Provider<JDBCConfiguration> jdbcConfigurationProvider) {
    return new PreparedStatementNullBindInterceptor_Factory(
        preparedStatementNullBindInterceptorMembersInjector,
        sqlCacheHolderProvider,
        jdbcConfigurationProvider);
  }
}
