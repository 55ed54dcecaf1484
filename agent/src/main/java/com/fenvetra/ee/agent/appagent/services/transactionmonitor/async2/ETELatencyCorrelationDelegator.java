package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ETELatencyTimestamp;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Resolves async2 configs for business transactions and keeps ETE latency timestamps keyed by
 * request GUID; as a runnable it also purges those timestamps on a schedule.
 */
@Singleton
public class ETELatencyCorrelationDelegator implements IAgentRunnable {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ETELatencyCorrelationDelegator");

    /**
     * Transactions found by scanning the registry are cached in here. The key is a transaction id and the value is
     * the associated transaction.
     */
    private BoundedConcurrentHashMap<Long, AgentBusinessTransaction> foundTransactions = new BoundedConcurrentHashMap<Long, AgentBusinessTransaction>(2500, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, "TransactionMonitoringService", "ETELatencyCorrelationDelegator-foundTransactions-limit");

    /**
     * Capped at 500 entries; beyond that puts fail silently, so the timestamps for new GUIDs are
     * not retained.
     */
    private final BoundedConcurrentHashMap<String, ETELatencyTimestamp> btidVsTimestampMap = new BoundedConcurrentHashMap<String, ETELatencyTimestamp>(500, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, "TransactionMonitoringService", "ETELatencyCorrelationDelegator-btidVsTimestampMap-limit");

    private volatile IBCIEngineService bciEngine;

    private ETELatencyCorrelationRuleApplier ruleApplier;

    // Schedule related fields
    private volatile boolean isScheduled;
    private volatile IAgentScheduledExecutorService schedulerManager;
    private volatile IAgentScheduledFuture future;
    /**
     * Holds the interval the current schedule uses, so run() can notice when the configured
     * interval changes.
     */
    private final AgentAtomicLongImpl scanFrequency = new AgentAtomicLongImpl();

    private IConfigurationChannel configChannel;
    private ETELatencyCorrelationProperty eteLatencyCorrelationProperty;

    @Inject
    public ETELatencyCorrelationDelegator(IConfigurationChannel configChannel, ETELatencyCorrelationProperty eteLatencyCorrelationProperty) {
        this.configChannel = configChannel;
        this.eteLatencyCorrelationProperty = eteLatencyCorrelationProperty;
    }

    public void init(IServiceConfig serviceConfig, IConfigManager configManager, IBCIEngineService bciEngine) {
        ruleApplier = new ETELatencyCorrelationRuleApplier();
        this.bciEngine = bciEngine;

        // Configs that arrived before init were dropped by serviceConfigChanged, so the current
        // ones are applied here.
        AsyncTransactionConfigs asyncConfigs = TransactionMonitoringService.getTransactionMonitor().getAsyncTransactionConfigs();

        if (asyncConfigs != null) {
            serviceConfigChanged(asyncConfigs);
        }
    }

    public void stop() {
        // remove the custom BCI rules from the BCI engine
        if (bciEngine != null) {
            // Applying a null config removes the custom BCI rules that were installed before.
            ruleApplier.applyRulesFromConfig(null, bciEngine);
            bciEngine = null;
        }

    }

    /**
     * @param id The id of an async config.
     * @return The async config for the given id, or null.
     */
    public AsyncTransactionConfig getConfigForID(long id) {
        return ruleApplier.getConfigForID(id);
    }

    /**
     * Returns the async transaction configs associated with a particular transaction. Note that this will look for an
     * 'AgentBusinessTransaction' object from the registry and will only return a config if the identified transaction is
     * found. If the transaction is not found, this will return null (not an empty set).
     *
     * @param btid The static id of a registered transaction.
     * @return the async transaction configs associated with a given transaction, or null.
     */
    public Set<AsyncTransactionConfig> getAsyncTransactionConfigsForBT(long btid) {
        Set<AsyncTransactionConfig> returnSet = null; // to be filled if we find the transaction
        AgentBusinessTransaction tran = getBusinessTransactionForId(btid);
        if (tran != null) {
            long asyncConfigIds[] = tran.getAsync2ConfigIds();
            if (asyncConfigIds != null && asyncConfigIds.length > 0) {
                returnSet = new HashSet<AsyncTransactionConfig>(asyncConfigIds.length);
                for (long nextAsyncConfigId : asyncConfigIds) {
                    AsyncTransactionConfig asyncConfig = this.getConfigForID(nextAsyncConfigId);
                    if(asyncConfig != null){
                        returnSet.add(asyncConfig);
                    }

                }
            }
        }
        return returnSet;
    }

    /**
     * Finds a transaction for a given id. Places found transactions into a collection for quicker retrieval.
     *
     * @param btid The id of a potential business transaction that was registered with the server.
     * @return The business transaction associated with the id, or null if none was found/exists.
     */
    private AgentBusinessTransaction getBusinessTransactionForId(long btid) {
        AgentBusinessTransaction returnTran = null;
        IBusinessTransactionRegistry registry = TransactionMonitoringService.getTransactionMonitor().getTransactionRegistry();
        if (registry != null) {
            // first try to get the transaction via an unrelated part of the transaction monitor
            returnTran = registry.getBusinessTransactionForID(btid);
            if (returnTran == null) {
                // try and retrieve a previous transaction
                returnTran = foundTransactions.get(btid);
                if (returnTran == null) {
                    Collection<AgentBusinessTransaction> allTrans = registry.getAllBusinessTransactions();
                    for (AgentBusinessTransaction nextTran : allTrans) {
                        if (nextTran.getId() == btid) {
                            returnTran = nextTran;
                            // putIfAbsent keeps whichever transaction another thread cached first,
                            // so every caller gets the same instance.
                            AgentBusinessTransaction oldTran = foundTransactions.putIfAbsent(btid, nextTran);
                            if (oldTran != null) {
                                returnTran = oldTran;
                            }
                            break;
                        }
                    }
                }
            }
        }
        return returnTran;
    }

    /**
     * Returns 'true' if the given context is defined as an 'async2' transaction. Does not check the state of the app agent/controller.
     *
     * @param ctc The 'ctc' (current transaction context) of interest. If the ctc is 'null', will return 'false'
     */
    public boolean isDefinedAsAsync2Transaction(ICurrentTransactionContext ctc) {
        boolean bReturn = false;
        if(ctc != null) {
            // Assumes the ctc always has a transaction; only a null ctc is handled.
            bReturn = isDefinedAsAsync2Transaction(ctc.getTransaction().getId());
        }
        return bReturn;
    }

    /**
     * @param btId The static id of a potential business transaction.
     * @return 'true' if the transaction ID parameter corresponds to a BT that maps to an 'async2' config. The app agent/controller state is not considered.
     */
    public boolean isDefinedAsAsync2Transaction(long btId) {
        Set<AsyncTransactionConfig> asyncTransactionConfigs = getAsyncTransactionConfigsForBT(btId);
        // see if there are async2 configs associated with the provided transaction.
        return (asyncTransactionConfigs != null && asyncTransactionConfigs.size() > 0);
    }

    /**
     * Called when the async transaction configuration has changed.
     *
     * @param asyncTransactionConfigs the new async transaction configs
     */
    public void serviceConfigChanged(AsyncTransactionConfigs asyncTransactionConfigs) {
        // do nothing until init has created the rule applier
        if (ruleApplier == null) {
            return;
        }

        Collection<AsyncTransactionConfig> configCollection = asyncTransactionConfigs.getAsyncTransactionConfigs();
        ruleApplier.applyRulesFromConfig(configCollection, bciEngine);
    }

    public ETELatencyTimestamp createETELatencyTimestamp(ICurrentTransactionContext ctc) {
        String transactionGuid = ctc.getRequestGUID();

        ETELatencyTimestamp eteLatencyTimestamp = btidVsTimestampMap.get(transactionGuid);

        if (eteLatencyTimestamp == null) {
            eteLatencyTimestamp = new ETELatencyTimestamp(ctc.getNodeBeginTimestamp(), ctc.getSkewAdjustedBeginTimestamp(), configChannel);
            // If another thread stored a timestamp for the same GUID first, that one is used and
            // this new one is dropped.
            ETELatencyTimestamp oldAsyncTimestamp = btidVsTimestampMap.putIfAbsent(transactionGuid, eteLatencyTimestamp);
            if (oldAsyncTimestamp != null) {
                eteLatencyTimestamp = oldAsyncTimestamp;
            } else {
                // Only the first successful insert starts scheduling; after that the flag makes
                // the call a no-op.
                scheduleForAsyncTimestampRetentionScan();
                if (logger.isDebugEnabled()) {
                    logger.debug("Created new ETELatencyTimestamp with time " + eteLatencyTimestamp.getBeginOnNodeTimestamp());
                }
            }
        }
        return eteLatencyTimestamp;
    }

    private void scheduleForAsyncTimestampRetentionScan() {
        if (!isScheduled) {
            synchronized (this) {
                if (!isScheduled) {
                    getSchedulerManager();
                    scanFrequency.set(eteLatencyCorrelationProperty.getEteLatencyTimestampScanRetentionIntervalInSeconds());
                    // The first run comes after one full interval, for example 60 then every 60
                    // seconds if the interval is 60.
                    future = schedulerManager.scheduleAtFixedRate(this, scanFrequency.get(), scanFrequency.get(), AgentTimeUnit.SECONDS);
                    isScheduled = true;
                }
            }
        }
    }

    private IAgentScheduledExecutorService getSchedulerManager() {
        if (schedulerManager == null) {
            schedulerManager = AgentSchedulerManager.getAgentGlobalScheduler();
        }
        return schedulerManager;
    }

    @Override
    public void run() {
        // Seconds are converted to milliseconds to match the elapsed time, for example 300 s
        // becomes 300000 ms.
        long maxInterval = eteLatencyCorrelationProperty.getMaxEteLatencyTimestampRetentionInSeconds() * 1000L; //convert to milli seconds
        for (String key : btidVsTimestampMap.getAllKeys()) {
            // Assumes the key is still present; a key removed between getAllKeys and get returns
            // null here.
            ETELatencyTimestamp eteLatencyTimestamp = btidVsTimestampMap.get(key);
            long durationSinceStart = eteLatencyTimestamp.getSkewAdjustedTimeTaken(ClockUtils.getCurrentTime());

            // An entry is purged once it is older than the retention limit or its metric has
            // already been reported.
            if (durationSinceStart >= maxInterval || eteLatencyTimestamp.isMetricHasBeenReported()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("%s is being purged as it was created %d milli-seconds ago", eteLatencyTimestamp, durationSinceStart));
                }
                btidVsTimestampMap.remove(key);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("%d Async2Timestamp objects now being maintained", btidVsTimestampMap.size()));
        }

        // When the configured interval changes, the old schedule is cancelled and a new one is
        // made with the new value; cancel(false) does not interrupt a run in progress.
        if (scanFrequency.get() != eteLatencyCorrelationProperty.getEteLatencyTimestampScanRetentionIntervalInSeconds()) {
            synchronized (this) {
                future.cancel(false);
                isScheduled = false;
                scheduleForAsyncTimestampRetentionScan();
            }
        }
    }

    public void setConfigChannel(IConfigurationChannel configChannel) {
        this.configChannel = configChannel;
    }
}
