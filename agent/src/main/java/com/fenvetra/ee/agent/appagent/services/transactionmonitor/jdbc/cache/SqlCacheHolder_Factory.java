/*
 * Dependency-injection factory that builds a SqlCacheHolder from four injected providers. The
 * providers are kept at construction, and each call to get reads one value from each provider and
 * passes them to the SqlCacheHolder constructor in its parameter order. Each call to get builds a
 * new holder, and that holder registers itself with the thread-local and config managers it is
 * given. The static create method only wraps the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SqlCacheHolder_Factory implements Factory<SqlCacheHolder>
{
    private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
    private final Provider<IConfigManager> configManagerProvider;
    private final Provider<ThreadLocalManager> tlmProvider;
    private final Provider<JDBCConfiguration> jdbcConfigurationProvider;

    public SqlCacheHolder_Factory(
            Provider<IAgentSchedulerManager> schedulerManagerProvider,
            Provider<IConfigManager> configManagerProvider,
            Provider<ThreadLocalManager> tlmProvider,
            Provider<JDBCConfiguration> jdbcConfigurationProvider)
    {
        // These asserts run only when the JVM has assertions enabled; without them a null provider
        // is stored and fails later, when get calls it.
        assert schedulerManagerProvider != null;
        this.schedulerManagerProvider = schedulerManagerProvider;
        assert configManagerProvider != null;
        this.configManagerProvider = configManagerProvider;
        assert tlmProvider != null;
        this.tlmProvider = tlmProvider;
        assert jdbcConfigurationProvider != null;
        this.jdbcConfigurationProvider = jdbcConfigurationProvider;
    }

    @Override
    public SqlCacheHolder get()
    {
        // The arguments follow the constructor's order: scheduler manager, config manager,
        // thread-local manager, then JDBC configuration.
        return new SqlCacheHolder(
                schedulerManagerProvider.get(),
                configManagerProvider.get(),
                tlmProvider.get(),
                jdbcConfigurationProvider.get());
    }

    public static Factory<SqlCacheHolder> create(
            Provider<IAgentSchedulerManager> schedulerManagerProvider,
            Provider<IConfigManager> configManagerProvider,
            Provider<ThreadLocalManager> tlmProvider,
            Provider<JDBCConfiguration> jdbcConfigurationProvider)
    {
        return new SqlCacheHolder_Factory(schedulerManagerProvider, configManagerProvider, tlmProvider, jdbcConfigurationProvider);
    }
}
