/*
 * Builds PreparedStatementBindInterceptor instances for Dagger. It keeps one Provider per
 * constructor argument plus a MembersInjector. Every get() call pulls a value from each provider,
 * constructs a new interceptor and runs it through the members injector before returning it.
 * create is a static shorthand for the constructor. get() keeps no cached instance, so each call
 * yields a new object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DataGathererConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class PreparedStatementBindInterceptor_Factory implements Factory<PreparedStatementBindInterceptor> {

    // -- Constructor Dependencies --//

    private final MembersInjector<PreparedStatementBindInterceptor> preparedStatementBindInterceptorMembersInjector;
    /**
     * Each provider supplies one constructor argument of the interceptor.
     */
    private final Provider<SqlCacheHolder> sqlCacheHolderProvider;
    private final Provider<DataGathererConfiguration> dataGathererConfigurationProvider;
    private final Provider<JDBCConfiguration> jdbcConfigurationProvider;
    private final Provider<ThreadLocalManager> threadLocalManagerProvider;

    public PreparedStatementBindInterceptor_Factory(
                MembersInjector<PreparedStatementBindInterceptor> preparedStatementBindInterceptorMembersInjector,
                Provider<SqlCacheHolder> sqlCacheHolderProvider,
                Provider<DataGathererConfiguration> dataGathererConfigurationProvider,
                Provider<JDBCConfiguration> jdbcConfigurationProvider,
                Provider<ThreadLocalManager> threadLocalManagerProvider) {
        // These checks run only when the JVM has assertions enabled; otherwise a null argument is
        // stored and only surfaces as a NullPointerException in get().
        assert (preparedStatementBindInterceptorMembersInjector != null);
        this.preparedStatementBindInterceptorMembersInjector = preparedStatementBindInterceptorMembersInjector;

        assert (sqlCacheHolderProvider != null);
        this.sqlCacheHolderProvider = sqlCacheHolderProvider;
        assert (dataGathererConfigurationProvider != null);
        this.dataGathererConfigurationProvider = dataGathererConfigurationProvider;
        assert (jdbcConfigurationProvider != null);
        this.jdbcConfigurationProvider = jdbcConfigurationProvider;
        assert (threadLocalManagerProvider != null);
        this.threadLocalManagerProvider = threadLocalManagerProvider;
    }

    @Override
    public PreparedStatementBindInterceptor get() {
        // Providers are called in constructor order, and member injection happens after
        // construction, so the object already holds its four dependencies when it is injected.
        return MembersInjectors
            .injectMembers(
                preparedStatementBindInterceptorMembersInjector,
                new PreparedStatementBindInterceptor(
                        sqlCacheHolderProvider.get(),
                        dataGathererConfigurationProvider.get(),
                        jdbcConfigurationProvider.get(),
                        threadLocalManagerProvider.get()));
    }

    /**
     * Same as calling the constructor, but typed as the Factory interface.
     */
    public static Factory<PreparedStatementBindInterceptor> create(MembersInjector<PreparedStatementBindInterceptor> preparedStatementBindInterceptorMembersInjector,
                Provider<SqlCacheHolder> sqlCacheHolderProvider,
                Provider<DataGathererConfiguration> dataGathererConfigurationProvider,
                Provider<JDBCConfiguration> jdbcConfigurationProvider,
                Provider<ThreadLocalManager> threadLocalManagerProvider) {
        return new PreparedStatementBindInterceptor_Factory(preparedStatementBindInterceptorMembersInjector, sqlCacheHolderProvider, dataGathererConfigurationProvider, jdbcConfigurationProvider, threadLocalManagerProvider);
    }
}
