/*
 * Writes business transaction discovery, exclusion and drop events to a dedicated log, once per
 * distinct transaction, each with the current thread's stack summary. The static initialize must
 * run before the logging methods, since they call the shared logger without a null check; the
 * scheduled run reads the logger only when it is set. Dropped transactions keep a per-transaction
 * counter, which the task scheduled by the constructor summarizes every three minutes after a
 * one-minute start delay.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentDelegateFactoryBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentVersionLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTLogger;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BTLogger implements IAgentRunnable, IBTLogger {
    /**
     * Shared by all instances; stays null until initialize assigns it.
     */
    private static volatile IADLogger logger = null;
    public static final String EMPTY_STRING = "";
    public static final int MAX_DROPPED_BT_INDEX = 200;
    /**
     * Delay before the first dropped-BT summary and, on the next line, the fixed delay between
     * summaries, both in milliseconds.
     */
    public static final int INITIAL_DELAY = 60000;
    public static final int INTERVAL = 180000;

    private final IAgentAtomicInteger btIndex = new AgentAtomicIntegerImpl();
    private final IAgentAtomicInteger excludedBTIndex = new AgentAtomicIntegerImpl();
    private final IAgentAtomicInteger droppedBTIndex = new AgentAtomicIntegerImpl();
    /**
     * Used as a set of names already logged; its values are always the empty string. Each of the
     * three maps is built with the bound 500.
     */
    private final ADConcurrentHashMap<String, String> discoveredBTs = new BoundedConcurrentHashMap<String, String>(500, "TransactionMonitoringService", "BTLogger-discoveredBTs-limit");
    private final ADConcurrentHashMap<BusinessTransaction, String> excludedBTs = new BoundedConcurrentHashMap<BusinessTransaction, String>(500, "TransactionMonitoringService", "BTLogger-excludedBTs-limit");
    private final ADConcurrentHashMap<BusinessTransaction, IAgentAtomicInteger> droppedBTs = new BoundedConcurrentHashMap<BusinessTransaction, IAgentAtomicInteger>(500, "TransactionMonitoringService", "BTLogger-droppedBTs-limit");

    @Inject
    public BTLogger(IAgentSchedulerManager agentSchedulerManager) {
        try {
            // Registers this object's run method on the global scheduler. A rejected schedule is
            // logged only if initialize has already run, and construction still succeeds.
            agentSchedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(this,
                    INITIAL_DELAY,
                    INTERVAL,
                    AgentTimeUnit.MILLISECONDS);
        } catch (IllegalStateException e) {
            if (logger != null) {
                logger.error(e.toString(), e);
            }
        }
    }

    public void logBtIdentified(String name, String entryPointType, boolean custom) {
        // Only the first call for a name logs; the number printed is a running count of distinct
        // names seen.
        if (discoveredBTs.containsKey(name)) {
            return;
        }
        discoveredBTs.put(name, EMPTY_STRING);
        logger.info("BT [" + btIndex.incrementAndGet() + "] Name [" + name + "] Type [" + entryPointType + "] Custom [" + custom + "]");
        logger.info("Discovery Stack \n" + ThreadUtil.getStackSummary(Thread.currentThread()));
    }

    public void logBTExclude(String name, String entryPointType, boolean custom) {
        // Builds the map key from the name, the type and the current component ID; a key already
        // present suppresses the log.
        BusinessTransaction excludedBT = new BusinessTransaction(name, entryPointType, TransactionMonitoringService.getComponentID());
        if (excludedBTs.containsKey(excludedBT)) {
            return;
        }
        logger.info("\nExcluded BT [" + excludedBTIndex.incrementAndGet() + "] Name[" + name + "] Type [" + entryPointType + "] Custom [" + custom + "]");
        logger.info("Discovery Stack \n" + ThreadUtil.getStackSummary(Thread.currentThread()));
        excludedBTs.put(excludedBT, EMPTY_STRING);
    }

    /**
     * Forgets the given names, so a later logBtIdentified call for any of them logs again.
     */
    public void clearRegisteredNames(List<String> internalBTNames) {
        for (String s : internalBTNames) {
            discoveredBTs.remove(s);
        }
    }

    public void logDroppedBT(String name, String entryPointType, boolean custom, boolean isLimitReached) {
        BusinessTransaction droppedBT = new BusinessTransaction(name, entryPointType, TransactionMonitoringService.getComponentID());
        // A transaction already tracked only has its drop counter incremented, and the periodic
        // summary prints that counter later.
        if (droppedBTs.containsKey(droppedBT)) {
            IAgentAtomicInteger dropCalls = droppedBTs.get(droppedBT);
            dropCalls.incrementAndGet();
            return;
        }
        // Caps new entries: with the index at 200 the check passes and the entry is logged as 201.
        // After that, new dropped transactions are neither logged nor counted.
        if (droppedBTIndex.get() > MAX_DROPPED_BT_INDEX) {
            return;
        }
        logger.info("Dropped BT [" + droppedBTIndex.incrementAndGet() + "] Name[" + name + "] Type [" + entryPointType + "] Custom [" + custom + "] DroppedDueToLimitReached [" + isLimitReached + "]");
        logger.info("Discovery Stack \n" + ThreadUtil.getStackSummary(Thread.currentThread()));
        droppedBTs.put(droppedBT, new AgentAtomicIntegerImpl());
    }

    /**
     * Scheduled task: prints every tracked dropped transaction with its counter. Counters are
     * never reset, so each summary shows totals since tracking began.
     */
    public void run() {
        if (logger != null) {
            if (!droppedBTs.isADCHMEmpty()) {
                logger.info("#############################################################\n");
                logger.info("Logging Dropped Transactions " + ClockUtilsHelper.getDateFromLong(ClockUtils.getCurrentTime()));
                ADIterator<BusinessTransaction> it = droppedBTs.keySetIterator();
                while (it.hasNext()) {
                    BusinessTransaction droppedBT = it.next();
                    logger.info("\nDropped BT [" + droppedBT.getInternalName() + "] Load [" + droppedBTs.get(droppedBT) + "]");
                }
                logger.info("\n#############################################################");
            }
        }
    }

    /**
     * Must be called before any logging method; it assigns the shared logger and writes a start
     * banner with the agent version.
     */
    public static void initialize(IAgentEnvironment agentEnvironment) {
        logger = ADLoggerFactory.getLogger("com.fenvetra.BusinessTransactions");
        logger.info("Starting BT Logs at " + ClockUtilsHelper.getDateFromLong(ClockUtils.getCurrentTime()));
        logger.info("###########################################################");
        AgentVersionLogger.logAgentVersion(logger, agentEnvironment, AgentDelegateFactoryBase.getAgentDelegateBase());
    }
}
