/*
 * A dependency-injection factory that builds a new CommandEventUtil on each get(), taking the JDBC
 * configuration, MongoDB configuration and masker from the three providers passed to it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.lexer.MongoMasker;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CommandEventUtil_Factory implements Factory<CommandEventUtil>
{
    private final Provider<JDBCConfiguration> jdbcConfigurationProvider;
    private final Provider<MongoDBConfiguration> mongoDBConfigurationProvider;
    private final Provider<MongoMasker> mongoMaskerProvider;

    public CommandEventUtil_Factory(Provider<JDBCConfiguration> jdbcConfigurationProvider,
                                    Provider<MongoDBConfiguration> mongoDBConfigurationProvider,
                                    Provider<MongoMasker> mongoMaskerProvider)
    {
        // These null checks run only when Java assertions are enabled; otherwise a null provider
        // fails later, in get().
        assert jdbcConfigurationProvider != null;
        this.jdbcConfigurationProvider = jdbcConfigurationProvider;
        assert mongoDBConfigurationProvider != null;
        this.mongoDBConfigurationProvider = mongoDBConfigurationProvider;
        assert mongoMaskerProvider != null;
        this.mongoMaskerProvider = mongoMaskerProvider;
    }

    @Override
    public CommandEventUtil get()
    {
        // Each call asks every provider again and creates a new instance; this factory keeps no
        // instance of its own.
        return new CommandEventUtil(jdbcConfigurationProvider.get(), mongoDBConfigurationProvider.get(), mongoMaskerProvider.get());
    }

    /**
     * Static entry point that gives the same result as calling the constructor with these
     * providers.
     */
    public static Factory<CommandEventUtil> create(Provider<JDBCConfiguration> jdbcConfigurationProvider,
                                            Provider<MongoDBConfiguration> mongoDBConfigurationProvider,
                                            Provider<MongoMasker> mongoMaskerProvider)
    {
        return new CommandEventUtil_Factory(jdbcConfigurationProvider, mongoDBConfigurationProvider, mongoMaskerProvider);
    }
}
