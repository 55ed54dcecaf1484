/*
 * Supplies TransactionSnapshotServiceConfig instances to a Dagger object graph from six
 * javax.inject Providers, one per constructor argument. The constructor, or create, stores the
 * providers. Each get call asks every provider for an instance, in constructor-argument order, and
 * builds a config from them.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataQueue;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.TopBackendsProcessor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TransactionSnapshotServiceConfig_Factory implements Factory<TransactionSnapshotServiceConfig> {
  private final Provider<RequestSegmentDataQueue> rsdQueueProvider;
  private final Provider<RequestSegmentDataReporter> rsdReporterProvider;
  private final Provider<TopBackendsProcessor> topBackendsProcessorProvider;
  private final Provider<JDBCConfiguration> jdbcConfigurationProvider;
  private final Provider<SnapshotPolicyHandler> snapshotPolicyHandlerProvider;
  private final Provider<SqlCacheHolder> sqlCacheHolderProvider;

  public TransactionSnapshotServiceConfig_Factory(
      Provider<RequestSegmentDataQueue> rsdQueueProvider,
      Provider<RequestSegmentDataReporter> rsdReporterProvider,
      Provider<TopBackendsProcessor> topBackendsProcessorProvider,
      Provider<JDBCConfiguration> jdbcConfigurationProvider,
      Provider<SnapshotPolicyHandler> snapshotPolicyHandlerProvider,
      Provider<SqlCacheHolder> sqlCacheHolderProvider) {
    // These asserts run only when the JVM enables assertions; otherwise a null provider is stored
    // and fails with a NullPointerException at the first get.
    assert rsdQueueProvider != null;
    this.rsdQueueProvider = rsdQueueProvider;
    assert rsdReporterProvider != null;
    this.rsdReporterProvider = rsdReporterProvider;
    assert topBackendsProcessorProvider != null;
    this.topBackendsProcessorProvider = topBackendsProcessorProvider;
    assert jdbcConfigurationProvider != null;
    this.jdbcConfigurationProvider = jdbcConfigurationProvider;
    assert snapshotPolicyHandlerProvider != null;
    this.snapshotPolicyHandlerProvider = snapshotPolicyHandlerProvider;
    assert sqlCacheHolderProvider != null;
    this.sqlCacheHolderProvider = sqlCacheHolderProvider;
  }

  /**
   * Builds a new config on every call and caches nothing, so keeping a single shared config
   * depends on whatever scopes or holds this factory's result.
   */
  @Override
  public TransactionSnapshotServiceConfig get() {
    return new TransactionSnapshotServiceConfig(
        rsdQueueProvider.get(),
        rsdReporterProvider.get(),
        topBackendsProcessorProvider.get(),
        jdbcConfigurationProvider.get(),
        snapshotPolicyHandlerProvider.get(),
        sqlCacheHolderProvider.get());
  }

  /**
   * Equivalent to calling the constructor, but typed as the Factory interface for callers that
   * only need get.
   */
  public static Factory<TransactionSnapshotServiceConfig> create(
      Provider<RequestSegmentDataQueue> rsdQueueProvider,
      Provider<RequestSegmentDataReporter> rsdReporterProvider,
      Provider<TopBackendsProcessor> topBackendsProcessorProvider,
      Provider<JDBCConfiguration> jdbcConfigurationProvider,
      Provider<SnapshotPolicyHandler> snapshotPolicyHandlerProvider,
      Provider<SqlCacheHolder> sqlCacheHolderProvider) {
    return new TransactionSnapshotServiceConfig_Factory(
        rsdQueueProvider,
        rsdReporterProvider,
        topBackendsProcessorProvider,
        jdbcConfigurationProvider,
        snapshotPolicyHandlerProvider,
        sqlCacheHolderProvider);
  }
}
