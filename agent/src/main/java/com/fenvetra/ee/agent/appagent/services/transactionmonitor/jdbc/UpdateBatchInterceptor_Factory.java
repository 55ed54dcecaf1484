/*
 * Dagger factory for UpdateBatchInterceptor. It holds a members injector and six providers, one
 * for each public constructor argument. Each get call builds a new interceptor through the public
 * six-argument constructor and then applies member injection to it. The protected constructor that
 * takes AFTEPConstructorArgs is not used here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class UpdateBatchInterceptor_Factory implements Factory<UpdateBatchInterceptor> {
  /**
   * Applied after construction to fill any injected fields or methods on the new instance.
   */
  private final MembersInjector<UpdateBatchInterceptor> updateBatchInterceptorMembersInjector;
  private final Provider<SqlCacheHolder> sqlCacheHolderProvider;
  private final Provider<JDBCReflector> jdbcReflectorProvider;
  private final Provider<JDBCConfiguration> jdbcConfigurationProvider;
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
  private final Provider<SQLDataCollectorUtil> sqlDataCollectorUtilProvider;
  private final Provider<BatchSqlQueryDetailStringUtil> detailStringUtilProvider;

  /**
   * Parameter order matches the interceptor's public constructor: cache, reflector, configuration,
   * scheduler, collector util, detail util.
   */
  public UpdateBatchInterceptor_Factory(
      MembersInjector<UpdateBatchInterceptor> updateBatchInterceptorMembersInjector,
      Provider<SqlCacheHolder> sqlCacheHolderProvider,
      Provider<JDBCReflector> jdbcReflectorProvider,
      Provider<JDBCConfiguration> jdbcConfigurationProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<SQLDataCollectorUtil> sqlDataCollectorUtilProvider,
      Provider<BatchSqlQueryDetailStringUtil> detailStringUtilProvider) {
    // Null checks take effect only with JVM assertions enabled; otherwise a null provider fails
    // later inside get.
    assert updateBatchInterceptorMembersInjector != null;
    this.updateBatchInterceptorMembersInjector = updateBatchInterceptorMembersInjector;
    assert sqlCacheHolderProvider != null;
    this.sqlCacheHolderProvider = sqlCacheHolderProvider;
    assert jdbcReflectorProvider != null;
    this.jdbcReflectorProvider = jdbcReflectorProvider;
    assert jdbcConfigurationProvider != null;
    this.jdbcConfigurationProvider = jdbcConfigurationProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert sqlDataCollectorUtilProvider != null;
    this.sqlDataCollectorUtilProvider = sqlDataCollectorUtilProvider;
    assert detailStringUtilProvider != null;
    this.detailStringUtilProvider = detailStringUtilProvider;
  }

  @Override
  public UpdateBatchInterceptor get() {
    // Every provider is called on each get, so the interceptor receives whatever instances those
    // providers hand out at that moment.
    return MembersInjectors.injectMembers(updateBatchInterceptorMembersInjector, new UpdateBatchInterceptor(sqlCacheHolderProvider.get(), jdbcReflectorProvider.get(), jdbcConfigurationProvider.get(), schedulerManagerProvider.get(), sqlDataCollectorUtilProvider.get(), detailStringUtilProvider.get()));
  }

  /**
   * Static entry point that does the same as the constructor, returned as the Factory interface.
   */
  public static Factory<UpdateBatchInterceptor> create(
      MembersInjector<UpdateBatchInterceptor> updateBatchInterceptorMembersInjector,
      Provider<SqlCacheHolder> sqlCacheHolderProvider,
      Provider<JDBCReflector> jdbcReflectorProvider,
      Provider<JDBCConfiguration> jdbcConfigurationProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<SQLDataCollectorUtil> sqlDataCollectorUtilProvider,
      Provider<BatchSqlQueryDetailStringUtil> detailStringUtilProvider) {
    return new UpdateBatchInterceptor_Factory(updateBatchInterceptorMembersInjector, sqlCacheHolderProvider, jdbcReflectorProvider, jdbcConfigurationProvider, schedulerManagerProvider, sqlDataCollectorUtilProvider, detailStringUtilProvider);
  }
}
