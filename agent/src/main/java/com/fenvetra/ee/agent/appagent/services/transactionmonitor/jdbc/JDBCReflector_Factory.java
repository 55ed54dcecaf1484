/*
 * Supplies JDBCReflector instances for dependency injection: the two providers are stored at
 * creation, and each get call resolves them and constructs a new JDBCReflector, which also
 * schedules its own counter-logging task.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JDBCReflector_Factory implements Factory<JDBCReflector> {
  private final Provider<SqlCacheHolder> sqlCacheHolderProvider;
  private final Provider<IAgentSchedulerManager> agentSchedulerManagerProvider;

  public JDBCReflector_Factory(
      Provider<SqlCacheHolder> sqlCacheHolderProvider,
      Provider<IAgentSchedulerManager> agentSchedulerManagerProvider) {  
    // These null checks run only when the JVM has assertions enabled.
    assert sqlCacheHolderProvider != null;
    this.sqlCacheHolderProvider = sqlCacheHolderProvider;  
    assert agentSchedulerManagerProvider != null;
    this.agentSchedulerManagerProvider = agentSchedulerManagerProvider;
  }

  @Override public JDBCReflector get() {    
    return new JDBCReflector(sqlCacheHolderProvider.get(), agentSchedulerManagerProvider.get());  
  }

  /**
   * Static entry point equivalent to the constructor, typed as the Factory interface.
   */
  public static Factory<JDBCReflector> create(
      Provider<SqlCacheHolder> sqlCacheHolderProvider,
      Provider<IAgentSchedulerManager> agentSchedulerManagerProvider) {    
    return new JDBCReflector_Factory(sqlCacheHolderProvider, agentSchedulerManagerProvider);  
  }
}
