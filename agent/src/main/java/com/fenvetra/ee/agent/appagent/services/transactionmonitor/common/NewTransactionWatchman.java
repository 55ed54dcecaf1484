/*
 * Watches transactions and threads that API callers began but may never end, and has a periodic
 * reaper clean up the ones that stay open too long. Callers add and remove entries in two
 * concurrent maps, each stamped with the clock time of its add. The constructor schedules run
 * every 60 seconds after a 60-second delay and registers for changes to the two timeout
 * properties. Each pass compares entry ages with the current timeouts, in seconds, and hands
 * expired entries to the transaction cleaner, choosing the continuing or originating kill from
 * flags captured at add time. Hot disable empties both maps.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.string.StringOperations;

public class NewTransactionWatchman implements ITransactionWatchman {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.NewTransactionWatchman");
    /**
     * Map of monitored transactions with their start time, checked by the reaper.
     */
    private final ADConcurrentHashMap<ITransactionIdentifier, NewTransactionInfo> monitoredTransactions = new ADConcurrentHashMap<ITransactionIdentifier, NewTransactionWatchman.NewTransactionInfo>();

    /**
     * Start time of each watched thread context; run compares its age against the thread activity
     * timeout times 1000, so the clock value is treated as milliseconds.
     */
    private final ADConcurrentHashMap<ICurrentTransactionContext, ADLong> monitoredThreads;


    /**
     * Reaper Interval set to 1 minute
     */
    private static final int PERIOD = 60;

    /**
     * Delay interval to start the reaper after a minute
     */
    private static final int DELAY = 60;

    public static final String API_TRANSACTION_TIMEOUT_PROPERTY = "api-transaction-timeout-in-seconds";
    public static final String THREAD_ACTIVITY_TIMEOUT_PROPERTY = "api-thread-activity-timeout-in-seconds";

    public static final int API_TRANSACTION_TIMEOUT_DEFAULT = 30;
    public static final int THREAD_ACTIVITY_TIMEOUT_DEFAULT = 300;

    /**
     * Timeouts in seconds, kept in atomic holders so a value set by servicePropertyChanged is seen
     * by the next run.
     */
    private IAgentAtomicInteger apiTransactionTimeout;
    private IAgentAtomicInteger threadActivityTimeout;
    private final ITransactionCleaner transactionCleaner;
    private final IConfigManager configManager;

    public NewTransactionWatchman(ITransactionCleaner transactionCleaner,
                                  IConfigManager configManager, IAgentScheduledExecutorService scheduler, int apiTimeout, int threadActivityTimeout) {
        this.transactionCleaner = transactionCleaner;
        this.configManager = configManager;
        this.apiTransactionTimeout = new AgentAtomicIntegerImpl(apiTimeout);
        this.threadActivityTimeout = new AgentAtomicIntegerImpl(threadActivityTimeout);
        // Registering this object for both property names routes updates to either timeout into
        // servicePropertyChanged.
        this.configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", new String[]{API_TRANSACTION_TIMEOUT_PROPERTY, THREAD_ACTIVITY_TIMEOUT_PROPERTY}, this);
        // The first pass runs 60 seconds after construction, and each later pass starts 60 seconds
        // after the previous one ends.
        scheduler.scheduleWithFixedDelay(this, DELAY, PERIOD, AgentTimeUnit.SECONDS);
        // The thread map is bounded to 10000 entries; the two strings name the owning service and
        // the limit.
        this.monitoredThreads = new BoundedConcurrentHashMap<ICurrentTransactionContext, ADLong>(10000, "TransactionMonitoringService", "NewTransactionWatchman-monitoredTransactions-limit");
    }

    @Override
    public void onTransactionMonitorHotDisable() {
        monitoredTransactions.clear();
        monitoredThreads.clear();
    }


    @Override
    public void onTransactionMonitorHotEnable() {

    }

    /**
     * The context itself is the key, so adding the same context again replaces its entry and
     * restarts its clock. The business transaction context is captured now so the reaper can pass
     * it to the cleaner later.
     */
    public void addTransactionToWatchList(TransactionIdentificationContext transactionIdentificationContext, boolean multiThread, boolean isContinuingTx) {
        monitoredTransactions.put(transactionIdentificationContext, new NewTransactionInfo(transactionIdentificationContext, multiThread, isContinuingTx, ClockUtils.getCurrentTime(), TransactionMonitoringService.getTransactionMonitor().getBTContext()));
    }


    public void removeTransactionFromWatchList(ITransactionIdentifier transactionIdentifier) {
        monitoredTransactions.remove(transactionIdentifier);
    }

    /**
     * Moves a watched entry to a new transaction id while keeping its start time and flags, so the
     * reaper still counts age from the original add. The lookup only finds an entry when a
     * TransactionIdentifier built from the old id equals the stored key; if none is found, nothing
     * is added.
     */
    void resetTransactionFromWatchList(String oldTransactionId, String newTransactionId) {
        TransactionIdentifier transactionIdentifier = new TransactionIdentifier(oldTransactionId, false);
        NewTransactionInfo transactionInfo = monitoredTransactions.remove(transactionIdentifier);

        if (transactionInfo != null) {
            // The key object is changed only after removal, because changing a key while it sits
            // in a hash map would leave it filed under its old hash.
            transactionIdentifier.reset(newTransactionId, false);
            monitoredTransactions.put(transactionIdentifier, transactionInfo);
        }
    }


    /**
     * The start time recorded here is what run ages against the thread activity timeout.
     */
    void addThreadToWatchList(ICurrentTransactionContext currentThreadContext) {
        monitoredThreads.put(currentThreadContext, new ADLong(ClockUtils.getCurrentTime()));
    }

    public void removeThreadFromWatchList(ICurrentTransactionContext currentThreadContext) {
        monitoredThreads.remove(currentThreadContext);
    }

    /**
     * Run the reaper periodically and kill all timed out transactions in this agent
     * Reaper is scheduled in the constructor of this class
     */
    public void run() {
        // The whole pass is skipped while the agent is not registered or not enabled, and both
        // maps stay untouched until a later pass.
        if (!configManager.getIConfigChannel().isRegisteredAndAgentEnabled()) {
            return;
        }

        // Any Throwable from the pass is caught and logged, so a failure ends only the current
        // pass and does not escape to the scheduler.
        try {
            long currentTime = ClockUtils.getCurrentTime();
            if (monitoredThreads.size() > 0) {
                ADIterator<ICurrentTransactionContext> it = monitoredThreads.keySetIterator();
                while (it.hasNext()) {
                    ICurrentTransactionContext context = it.next();
                    // A concurrent remove call can drop the entry between next and get, hence the
                    // null check.
                    ADLong start = monitoredThreads.get(context);
                    // With the default 300-second timeout the limit is 300000 ms, so a thread
                    // added at clock 1000 is cleaned at the first pass where the clock exceeds
                    // 301000. run itself removes nothing from either map.
                    if (start != null && (currentTime - start.get()) > (threadActivityTimeout.get() * 1000)) {
                        transactionCleaner.removeThreadFromTransaction(context);
                        logger.warn("Remove Current Thread was not invoked, cleaning up thread's activity " + context.getActivityName());
                    }
                }
            }

            if (monitoredTransactions.size() > 0) {
                ADIterator<ITransactionIdentifier> it = monitoredTransactions.keySetIterator();
                while (it.hasNext()) {
                    ITransactionIdentifier txId = it.next();
                    NewTransactionInfo transactionInfo = monitoredTransactions.get(txId);
                    // Same aging rule with the transaction timeout: with the default 30 seconds, a
                    // transaction added at clock 0 and checked at 45000 is 45000 ms old, above
                    // 30000, so it is killed. A timeout set to 0 makes any entry older than 0 ms
                    // expire on the next pass.
                    if (transactionInfo != null && (currentTime - transactionInfo.startTime) > (apiTransactionTimeout.get() * 1000)) {
                        logger.warn("End Transaction was not invoked, cleaning up timedout transaction with  :" + transactionInfo);

                        // Continuing and originating transactions go to separate cleaner calls;
                        // the originating call gets null for its third and fourth arguments.
                        if(transactionInfo.isContinuingTx) {
                            transactionCleaner.killContinuingTransaction(txId, transactionInfo.multiThread, transactionInfo.btContext);
                        } else {
                            transactionCleaner.killOriginatingTransaction(txId, transactionInfo.multiThread, null, null, transactionInfo.btContext);

                        }
                    }
                }
            }
        } catch (Throwable t) {
            logger.error("Error while cleaning up long running transactions", t);
        }
    }


    public int getApiTransactionTimeout() {
        return this.apiTransactionTimeout.get();
    }

    public int getThreadActivityTimeout() {
        return this.threadActivityTimeout.get();
    }


    /**
     * A negative parsed value is ignored and the old timeout stays. A value for any other property
     * name is parsed but applied to neither timeout.
     */
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue)
    {
        logger.info("Property " + propertyName + ", Value " + newPropertyValue);
        int val = StringOperations.safeParseInteger(newPropertyValue);
        if (val >= 0) {

            if (propertyName.equals(API_TRANSACTION_TIMEOUT_PROPERTY)) {
                this.apiTransactionTimeout.set(val);
            } else if (propertyName.equals(THREAD_ACTIVITY_TIMEOUT_PROPERTY)) {
                this.threadActivityTimeout.set(val);
            }
        }
    }


    /// Inner classes to hold a map of transactionid to a request-object that has some useful information about the request for future error handling
    class NewTransactionInfo {
        TransactionIdentificationContext transactionIdentificationContext;

        boolean multiThread;

        boolean isContinuingTx;

        long startTime;

        /**
         * Business transaction context captured when the entry was added, passed unchanged to the
         * cleaner's kill call.
         */
        IBTContext btContext;

        NewTransactionInfo(TransactionIdentificationContext transactionIdentificationContext, boolean multiThread, boolean continuingTx, long startTime, IBTContext btContext) {
            this.transactionIdentificationContext = transactionIdentificationContext;
            this.multiThread = multiThread;
            this.isContinuingTx = continuingTx;
            this.startTime = startTime;
            this.btContext = btContext;
        }

        @Override
        public String toString() {
            // Used in the reaper's warning, so the log shows the identification context of the
            // killed transaction.
            return transactionIdentificationContext.toString();

        }
    }
}
