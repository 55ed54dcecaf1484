/*
 * Applies per-transaction settings (SLA, request thresholds with their stall settings, data
 * gatherer IDs and async config IDs) to business transactions held in a registry. It also keeps
 * bounded caches keyed by transaction ID, from which a transaction that is not registered yet can
 * take its values later through updateBtFromCachedConfig. For each configured transaction, the SQL
 * gatherers among its gatherer IDs are turned into a per-backend map of query parameter indices
 * and a set of query digest keys. These are written to the locally registered transaction, to
 * every matching remote-registered transaction and to the caches. A second entry point recomputes
 * only the SQL parts for all registered transactions and cached configs after gatherer definitions
 * change.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.businesstransaction;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DataGathererConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.SqlParamsConfiguredPerBackend;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.SqlQueryParamIndicesPerQuery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlDigestHexKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBusinessTransactionRegistry;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SQLDataGathererConfig;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance per injection graph, so every caller reads and writes the same three caches.
 */
@Singleton
public class BTConfigUpdateHandler {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.BTConfigUpdateHandler");

    /**
     * Looks up SQL gatherer definitions by gatherer ID; IDs for which it returns null are skipped
     * when SQL settings are derived.
     */
    private final DataGathererConfiguration dataGathererConfiguration;
    // Key is BT-ID
    private final ADConcurrentHashMap<Long, BTConfiguration> unregisteredTransactionConfig;
    // Key is BT-ID
    private final ADConcurrentHashMap<Long, SqlParamsConfiguredPerBackend> sqlParamsConfiguredForBtMap;

    /**
     * Key is BT-ID; value is the set of digest keys of the BT's SQL gatherer queries, stored and
     * removed together with the entry for the same BT in sqlParamsConfiguredForBtMap.
     */
    private final ADConcurrentHashMap<Long, Set<SqlDigestHexKey>> sqlQueriesConfiguredForBtMap;

    @Inject
    public BTConfigUpdateHandler(DataGathererConfiguration gathererConfiguration) {
        this.dataGathererConfiguration = gathererConfiguration;
        // Capacities are 500 cached configs and 50 entries in each SQL cache; what happens at the
        // cap is decided by BoundedConcurrentHashMap.
        this.unregisteredTransactionConfig = new BoundedConcurrentHashMap<Long, BTConfiguration>(500,
                "TransactionMonitoringService", "BusinessTransactionRegistry-unregisteredTransactionConfig-limit");
        this.sqlParamsConfiguredForBtMap = new BoundedConcurrentHashMap<Long, SqlParamsConfiguredPerBackend>(50,
                "TransactionMonitoringService", "BusinessTransactionRegistry-sqlParamsConfiguredForBt-limit");
        this.sqlQueriesConfiguredForBtMap = new BoundedConcurrentHashMap<Long, Set<SqlDigestHexKey>>(50,
                "TransactionMonitoringService", "BusinessTransactionRegistry-sqlQueriesConfiguredForBt-limit");
    }

    /**
     * Applies new BT configuration. We need to iterate through the BTs and update related BT and caches.
     */
    public void updateBtFromConfig(IBusinessTransactionRegistry btRegistry, Map<Long, BTConfiguration> btIdVsSLA) {

        // Iterate through all BTs for which configuration is changed.
        Set<Long> btIds = CollectionHelper.getAllKeys(btIdVsSLA);

        // Each BT goes to all three targets: the local registry entry, remote-registered copies
        // and the caches. The caches are written even for a registered BT, so
        // updateBtFromCachedConfig also returns current values for it.
        for (long btId : btIds) {

            BTConfiguration btConfiguration = btIdVsSLA.get(btId);
            long[] dataGathererIds = btConfiguration.getDataGathererIds();
            // SQL settings are derived once per BT from its gatherer IDs and the same results are
            // passed to every target below.
            Map<Long, SqlQueryParamIndicesPerQuery> sqlParamsConfiguredForBt = getSQLQueryParamConfiguredPerBackend(dataGathererIds);
            Set<SqlDigestHexKey> sqlQueriesConfiguredForBT = getAllSqlQueriesConfiguredForBT(dataGathererIds);

            // Update local BT in Registry if BT is registered locally.
            AgentBusinessTransaction transaction = btRegistry.getBusinessTransactionForID(btId);
            // A null result means the BT is not registered locally; the remote copies and the
            // caches are still updated.
            if (transaction != null) {
                updateAgentBt(transaction, btConfiguration, sqlParamsConfiguredForBt, sqlQueriesConfiguredForBT);
            }

            // Update Remote Registered BT.
            updateRemoteRegisteredBt(btRegistry, btId, btConfiguration, sqlParamsConfiguredForBt, sqlQueriesConfiguredForBT);

            // Update unregistered BT Cache.
            updateCachesForUnregisteredBt(btRegistry, btId, btConfiguration, sqlParamsConfiguredForBt, sqlQueriesConfiguredForBT);
        }
    }

    /**
     * Drops only the two SQL caches for the BT; its cached BTConfiguration stays in
     * unregisteredTransactionConfig.
     */
    public void removeBTConfigs(long btId) {
        sqlQueriesConfiguredForBtMap.remove(btId);
        sqlParamsConfiguredForBtMap.remove(btId);
    }

    /**
     * Unlike removeBTConfigs, this empties all three caches for every BT.
     */
    public void clearBTConfigs() {
        unregisteredTransactionConfig.clear();
        sqlParamsConfiguredForBtMap.clear();
        sqlQueriesConfiguredForBtMap.clear();
    }

    /**
     * Pushes the relevant BT info of a BT that is not registered to an internal cache, so it can be applied
     * to the BT later.
     *
     * @param btID the business transaction ID
     * @param newConfig value changes
     */
    private void updateBTConfigForUnregisteredTransaction(Long btID, BTConfiguration newConfig) {
        // An existing cached object is reused and changed in place. The four copied fields are
        // overwritten from newConfig, nulls included, so a cached value never survives a newer
        // config.
        BTConfiguration btConfig = unregisteredTransactionConfig.get(btID);
        if (btConfig == null) {
            btConfig = new BTConfiguration();
            unregisteredTransactionConfig.put(btID, btConfig);
        }

        btConfig.setSla(newConfig.getSla());
        btConfig.setRequestThresholds(newConfig.getRequestThresholds());
        btConfig.setAsyncTransactionConfigIds(newConfig.getAsyncTransactionConfigIds());
        btConfig.setDataGathererIds(newConfig.getDataGathererIds());
        if (logger.isDebugEnabled()) {
            logger.debug("BTConfig cached for transaction: " + btID);
        }
    }

    /**
     * Update BT from internal cache
     */
    public AgentBusinessTransaction updateBtFromCachedConfig(AgentBusinessTransaction agentBT, long btID) {

        // The three caches are applied independently: config fields only if a BTConfiguration is
        // cached, and each SQL setting only if its own entry exists. On any miss the transaction
        // keeps the value it already had.
        BTConfiguration btConfig = unregisteredTransactionConfig.get(btID);
        if (logger.isDebugEnabled()) {
            logger.debug("update BT for " + btID + " from BTConfig: " + btConfig);
        }
        if (btConfig != null) {
            agentBT.getPerformanceDataHolder().setSla(btConfig.getSla());
            agentBT.getPerformanceDataHolder().setRequestThreshold(btConfig.getRequestThresholds());
            // The stall configuration is read from the thresholds object, so a cached config is
            // expected to carry request thresholds.
            agentBT.getPerformanceDataHolder().setStallConfiguration(btConfig.getRequestThresholds().getStallConfig());
            agentBT.setDataGatherers(btConfig.getDataGathererIds());
            agentBT.setAsync2ConfigIds(btConfig.getAsyncTransactionConfigIds());
        }


        Set<SqlDigestHexKey> sqlQueriesConfiguredForBt = sqlQueriesConfiguredForBtMap.get(btID);
        if (sqlQueriesConfiguredForBt != null) {
            agentBT.setSqlQueryConfiguredWithParams(sqlQueriesConfiguredForBt);
        }

        // The cache holds the per-backend map wrapped in SqlParamsConfiguredPerBackend; it is
        // unwrapped here before it is set on the transaction.
        SqlParamsConfiguredPerBackend sqlParamsConfiguredForBt = sqlParamsConfiguredForBtMap.get(btID);
        if (sqlParamsConfiguredForBt != null) {
            agentBT.setQueryParamIndicesForBackendMap(sqlParamsConfiguredForBt.getParamIndicesForBackendMap());
        }

        // Returns the transaction it was given, so the caller can use the result directly.
        return agentBT;
    }


    private void updateRemoteRegisteredBt(IBusinessTransactionRegistry btRegistry, long btId, BTConfiguration btConfiguration,
                                          Map<Long, SqlQueryParamIndicesPerQuery> sqlParamsConfiguredForBt,
                                          Set<SqlDigestHexKey> sqlQueriesConfiguredForBT) {
        // All remote-registered transactions are scanned, and every one whose ID equals btId is
        // updated, not only the first match.
        Collection<AgentBusinessTransaction> transactions = CollectionHelper.getAllValues(btRegistry.getRemoteRegisteredTransactions());
        for (AgentBusinessTransaction transaction : transactions) {
            if (transaction.getId() == btId) {
                updateAgentBt(transaction, btConfiguration, sqlParamsConfiguredForBt, sqlQueriesConfiguredForBT);
            }
        }
    }

    private void updateAgentBt(AgentBusinessTransaction transaction, BTConfiguration btConfiguration,
                               Map<Long, SqlQueryParamIndicesPerQuery> sqlParamsConfiguredForBt,
                               Set<SqlDigestHexKey> sqlQueriesConfiguredForBT) {

        // Sets the same fields as updateBtFromCachedConfig, but from the given config. SQL
        // settings are replaced unconditionally, with empty collections when no SQL gatherer
        // applies.
        BTPerformanceDataHolder performanceDataHolder = transaction.getPerformanceDataHolder();
        performanceDataHolder.setSla(btConfiguration.getSla());
        performanceDataHolder.setRequestThreshold(btConfiguration.getRequestThresholds());
        performanceDataHolder.setStallConfiguration(btConfiguration.getRequestThresholds().getStallConfig());
        transaction.setDataGatherers(btConfiguration.getDataGathererIds());
        transaction.setAsync2ConfigIds(btConfiguration.getAsyncTransactionConfigIds());
        updateSqlParamConfigsForBt(transaction, sqlParamsConfiguredForBt, sqlQueriesConfiguredForBT);
    }

    /**
     * Collects all registered BTs and cached BT configs and pushes modifications where necessary
     */
    public void updateAllBTsAndCachesForGathererUpdate(IBusinessTransactionRegistry btRegistry) {
        // Gatherer IDs themselves do not change here; only the SQL parameter indices and query
        // digests derived from them are recomputed, first for registered transactions and then for
        // cached configs.
        updateAllRegisteredBTsForGathererUpdate(btRegistry);
        updateAllCachedConfigForGathererUpdate(btRegistry);
    }

    private void updateAllRegisteredBTsForGathererUpdate(IBusinessTransactionRegistry btRegistry) {
        boolean debugEnabled = logger.isDebugEnabled();
        Collection<AgentBusinessTransaction> allBusinessTransactions = btRegistry.getAllBusinessTransactions();
        for (AgentBusinessTransaction agentBusinessTransaction : allBusinessTransactions) {
            long[] dataGathererIds = agentBusinessTransaction.getDataGatherers();
            // A transaction that has no gatherer IDs is left untouched instead of being given
            // empty SQL settings.
            if (dataGathererIds == null) {
                continue;
            }


            Map<Long, SqlQueryParamIndicesPerQuery> sqlParamsConfiguredForBt = getSQLQueryParamConfiguredPerBackend(dataGathererIds);
            Set<SqlDigestHexKey> sqlQueriesConfiguredForBT = getAllSqlQueriesConfiguredForBT(dataGathererIds);

            updateSqlParamConfigsForBt(agentBusinessTransaction, sqlParamsConfiguredForBt, sqlQueriesConfiguredForBT);
            if (debugEnabled) {
                logger.debug("Updated Sql Gatherer Config for bt : " + agentBusinessTransaction.getDisplayName() + " with " +
                        CollectionHelper.longArrayToString(agentBusinessTransaction.getDataGatherers()));
            }
        }
    }

    private void updateAllCachedConfigForGathererUpdate(IBusinessTransactionRegistry btRegistry) {
        boolean debugEnabled = logger.isDebugEnabled();
        ADConcurrentHashMap<Long, BTConfiguration> cachedBTConfigs = unregisteredTransactionConfig;
        Collection<Long> cachedBTIds = cachedBTConfigs.getAllKeys();
        for (long btId : cachedBTIds) {
            // Only the gatherer IDs of the cached config are read; its other fields stay as they
            // are.
            BTConfiguration btConfiguration = cachedBTConfigs.get(btId);
            long[] dataGathererIds = btConfiguration.getDataGathererIds();
            if (dataGathererIds == null) {
                continue;
            }

            Map<Long, SqlQueryParamIndicesPerQuery> sqlParamsConfiguredForBt = getSQLQueryParamConfiguredPerBackend(dataGathererIds);
            Set<SqlDigestHexKey> sqlQueriesConfiguredForBT = getAllSqlQueriesConfiguredForBT(dataGathererIds);

            // Refreshes only the SQL caches. If the new gatherers yield no backend parameter
            // indices, both SQL entries for this BT are removed.
            updateSqlParamCachesForUnregisteredBT(btRegistry, btId, sqlParamsConfiguredForBt, sqlQueriesConfiguredForBT);
            if (debugEnabled) {
                logger.debug("Updated Sql Gatherer Cache for bt : " + btId + " with " +
                        CollectionHelper.longArrayToString(dataGathererIds));
            }
        }
    }

    private void updateSqlParamConfigsForBt(AgentBusinessTransaction transaction,
                                            Map<Long, SqlQueryParamIndicesPerQuery> sqlParamsConfiguredForBt,
                                            Set<SqlDigestHexKey> sqlQueriesConfiguredForBT) {

        // Both settings are replaced together so the parameter indices and the query set on a
        // transaction always come from the same gatherer lookup.
        transaction.setQueryParamIndicesForBackendMap(sqlParamsConfiguredForBt);
        transaction.setSqlQueryConfiguredWithParams(sqlQueriesConfiguredForBT);
    }

    private Set<SqlDigestHexKey> getAllSqlQueriesConfiguredForBT(long[] gathererIds) {
        // The set is created on the first SQL gatherer found. For gatherer IDs {7, 9} where only 9
        // resolves, it holds one key built from 9's query. If none resolve, including for an empty
        // array, the empty serializable set from CollectionHelper is returned.
        Set<SqlDigestHexKey> sqlQueriesConfiguredForBt = null;
        for (long gathererId : gathererIds) {
            SQLDataGathererConfig sqlGatherer = dataGathererConfiguration.getSQLGatherer(gathererId);
            if (sqlGatherer != null) {
                if (sqlQueriesConfiguredForBt == null) {
                    sqlQueriesConfiguredForBt = new HashSet<SqlDigestHexKey>();
                }
                sqlQueriesConfiguredForBt.add(new SqlDigestHexKey(sqlGatherer.getSqlQuery()));
            }
        }

        if (sqlQueriesConfiguredForBt == null) {
            return CollectionHelper.emptySerializableSet();
        }
        return sqlQueriesConfiguredForBt;
    }

    private Map<Long, SqlQueryParamIndicesPerQuery> getSQLQueryParamConfiguredPerBackend(long[] gathererIds) {
        // Maps backend ID to per-query parameter indices. Each SQL gatherer is added under every
        // unresolved backend call info ID it lists, so gatherer A with backends {1, 2} and B with
        // {2} give 1 → {A} and 2 → {A, B}.
        Map<Long, SqlQueryParamIndicesPerQuery> sqlQueryParamIndicesForBackends = null;
        for (long gathererId : gathererIds) {
            SQLDataGathererConfig sqlGatherer = dataGathererConfiguration.getSQLGatherer(gathererId);
            if (sqlGatherer != null) {
                Long[] backendIds = sqlGatherer.getUnresolvedBackendCallInfoIds();
                for (long backendId : backendIds) {
                    if (sqlQueryParamIndicesForBackends == null) {
                        sqlQueryParamIndicesForBackends = new HashMap<Long, SqlQueryParamIndicesPerQuery>();
                    }
                    SqlQueryParamIndicesPerQuery sqlQueryParamIndicesPerQuery = sqlQueryParamIndicesForBackends.get(backendId);
                    if (sqlQueryParamIndicesPerQuery == null) {
                        sqlQueryParamIndicesPerQuery = new SqlQueryParamIndicesPerQuery();
                        sqlQueryParamIndicesForBackends.put(backendId, sqlQueryParamIndicesPerQuery);
                    }
                    // A gatherer that lists no backends adds nothing here, though it still adds a
                    // query key in getAllSqlQueriesConfiguredForBT.
                    sqlQueryParamIndicesPerQuery.addSqlQueryWithParamIndices(sqlGatherer);
                }
            }
        }
        if (sqlQueryParamIndicesForBackends == null) {
            // With no entries, the empty serializable map is returned;
            // updateSqlParamCachesForUnregisteredBT treats that as nothing to cache.
            return CollectionHelper.emptySerializableMap();
        }
        return sqlQueryParamIndicesForBackends;
    }

    private void updateCachesForUnregisteredBt(IBusinessTransactionRegistry btRegistry, long btId, BTConfiguration btConfiguration,
                                               Map<Long, SqlQueryParamIndicesPerQuery> sqlParamsConfiguredForBt, Set<SqlDigestHexKey> sqlQueriesConfiguredForBT) {
        // The config cache is written before the SQL caches. Both are keyed by the same btId, so
        // updateBtFromCachedConfig sees them together.
        this.updateBTConfigForUnregisteredTransaction(btId, btConfiguration);

        updateSqlParamCachesForUnregisteredBT(btRegistry, btId, sqlParamsConfiguredForBt, sqlQueriesConfiguredForBT);
    }

    private void updateSqlParamCachesForUnregisteredBT(IBusinessTransactionRegistry btRegistry, long btId,
                                                       Map<Long, SqlQueryParamIndicesPerQuery> sqlParamsConfiguredForBt,
                                                       Set<SqlDigestHexKey> sqlQueriesConfiguredForBT) {
        //Cached only if any param indices are configured for backends.
        if (!sqlParamsConfiguredForBt.isEmpty()) {
            // Only the backend parameter map decides this. A BT with SQL queries but no backend
            // entries also loses its cached query set through removeBTConfigs.
            SqlParamsConfiguredPerBackend sqlParamsConfiguredPerBackend = new SqlParamsConfiguredPerBackend(sqlParamsConfiguredForBt);
            setSqlParamAndQueriesForUnregisteredBt(btId, sqlParamsConfiguredPerBackend, sqlQueriesConfiguredForBT);
        } else {
            // Removing here stops SQL settings from an earlier config surviving one with no
            // backend parameters; the cached BTConfiguration is kept.
            removeBTConfigs(btId);
        }
    }

    private void setSqlParamAndQueriesForUnregisteredBt(Long btId, SqlParamsConfiguredPerBackend paramIndicesForBt,
                                                        Set<SqlDigestHexKey> sqlQueriesConfiguredForBt) {
        // Both maps are written for the same btId so their entries stay paired, and each put is
        // subject to the 50-entry bound.
        sqlParamsConfiguredForBtMap.put(btId, paramIndicesForBt);
        sqlQueriesConfiguredForBtMap.put(btId, sqlQueriesConfiguredForBt);
    }
}
