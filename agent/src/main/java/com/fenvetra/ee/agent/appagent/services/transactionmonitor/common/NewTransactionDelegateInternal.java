/*
 * Starts, ends and joins transactions that are driven by explicit API calls rather than by
 * instrumented entry points. Every begin builds or fetches a transaction context and maps its
 * identification context to it in txIdManager. It then starts it on txMonitor and registers it
 * with watchman, whose timer ends transactions that are never ended. Every end looks the context
 * up, closes its segment while holding the context's lock, reports it, removes the mapping, marks
 * it inactive and takes it off the watch list. disabledTransactions and the per-thread disabledTx
 * flag remember refused begins and adds, so the matching end, add or property calls return false
 * quietly. In multi-threaded mode the transaction is not bound to the beginning thread, so other
 * threads can join through addCurrentThreadToTransaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.apm.appagent.api.DataScope;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.messagetypes.AsyncMessagingType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ITransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.SimpleStringError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.ResultSetTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.IServiceEndpointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedArrayList;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentWeakKeyIdentityHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NewTransactionDelegateInternal
implements ITransactionDelegateInternal,
    ITransactionCleaner {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.NewTransactionDelegateInternal");
    /**
     * Rate-limited wrapper around logger, used on the beginOriginatingTransaction paths, which can
     * run once per request and would otherwise flood the log.
     */
    private static final IADLogger rateLimitLogger = ADLoggerFactory.getRateLimitLogger(logger, 8, 300000L);
    private static final String SDK_CTC_STASH_LIMIT = "sdk-ctc-stash-limit";
    /**
     * Passed to initTransaction on every context this class starts, so all of their data handlers
     * are initialised with the same interceptor.
     */
    private static final ITransactionEntryPointInterceptor markerInterceptor = NewTransactionDelegateInternalHelper.getClassMethodInterceptor();
    /**
     * Consulted only when no continuing context can be built from a header, to decide whether that
     * header asks for correlation to be disabled.
     */
    private final DisablingHeaderReader disablingHeaderReader;
    /**
     * Identifiers whose begin was refused, bounded to 2000 entries. Values are the header, or ""
     * when begun from a TransactionIdentificationContext. The end methods remove the entry and
     * return false without logging a missing-begin message. addCurrentThreadToTransaction reads it
     * to set disabledTx. Cleared on hot disable.
     */
    private final ADConcurrentHashMap<ITransactionIdentifier, String> disabledTransactions;
    private final BoundedConcurrentWeakKeyIdentityHashMap<Object, ICurrentTransactionContext> asyncEndCTCMap;
    /**
     * Per-thread flag that starts false. It is set true when a thread tries to join a refused
     * identifier and set false after a successful join. While it is true, the per-thread
     * activity-name and property calls return false.
     */
    private final ClearableThreadLocal<Boolean> disabledTx = new TDIClearableThreadLocal();
    /**
     * Holds the begun transactions and joined threads, so its timer can end those whose end call
     * never arrives. Because that timer may end a context first, every end path here checks
     * isActiveTransaction while holding the context's lock.
     */
    private final NewTransactionWatchman watchman;
    /**
     * Static per-thread holder. setActivityNameForCurrentThread copies the activity name into it
     * when present. It is removed when the thread leaves its transaction and cleared for all
     * threads on hot disable.
     */
    private static final ClearableThreadLocal<SnapshotExitCall> currentThreadSnapshotExitCall = new ClearableThreadLocal();
    /**
     * Maps identification contexts to live transaction contexts. Each begin or join adds a mapping
     * and each end removes it, so a lookup returning null means nothing is live under that
     * identifier.
     */
    private final ITransactionIdManager txIdManager;
    private final ITransactionMonitor txMonitor;
    private final ITransactionCorrelator txCorrelator;
    private final IServiceEndpointDetector serviceEndpointDelegate;
    private final AsyncCorrelationADDRepository asyncCorrelationADDRepository;
    private static final Transaction NO_OP_TRANSACTION = new NoOpTransaction();
    private static final String APPDYNAMICS_AGENT_CLASS_NAME_PLACEHOLDER = "AppdynamicsAgent";
    private static final String START_SEGMENT_METHOD_NAME_PLACEHOLDER = "startSegment";
    private static final Set<DataScope> SNAPSHOT_ONLY_DATA_SCOPE = new HashSet<DataScope>();

    /**
     * Reads the two timeouts from props: "api-transaction-timeout-in-seconds" with default 30 and
     * "api-thread-activity-timeout-in-seconds" with default 300.
     */
    public NewTransactionDelegateInternal(IConfigManager configManager, IAgentSchedulerManager schedulerManager, Map<String, String> props, ITransactionIdManager txIdManager, AsyncCorrelationADDRepository addRepository, AsyncPayloadContextMap contextMap, ThreadLocalManager threadLocalManager, AsyncTransactionUtil txUtil, DisablingHeaderReader reader, IServiceEndpointDetector serviceEndpointDetector) {
        this(configManager, schedulerManager, StringOperations.safeParseInteger(props.get("api-transaction-timeout-in-seconds"), 30), StringOperations.safeParseInteger(props.get("api-thread-activity-timeout-in-seconds"), 300), txIdManager, addRepository, contextMap, threadLocalManager, txUtil, reader, serviceEndpointDetector);
    }

    /**
     * Takes the monitor from TransactionMonitoringService and builds a new
     * TransactionCorrelatorInstance. The protected constructor below takes both as arguments
     * instead.
     */
    public NewTransactionDelegateInternal(IConfigManager configManager, IAgentSchedulerManager schedulerManager, int txTimeoutInSeconds, int threadActivityTimeoutInSeconds, ITransactionIdManager txIdManager, AsyncCorrelationADDRepository addRepository, AsyncPayloadContextMap contextMap, ThreadLocalManager threadLocalManager, AsyncTransactionUtil txUtil, DisablingHeaderReader reader, IServiceEndpointDetector serviceEndpointDetector) {
        // Goes through an overridable factory, so a subclass can supply a different watchman; the
        // factory receives this instance before the remaining fields are assigned.
        this.watchman = this.createNewTransactionWatchman(configManager, schedulerManager.getAgentGlobalScheduler(), txTimeoutInSeconds, threadActivityTimeoutInSeconds);
        // Bounded map with concurrency level 4 and at most 2000 entries; the two strings label it
        // and its limit.
        this.disabledTransactions = new BoundedConcurrentHashMap(4, 2000, "TransactionMonitoringService", "NewTransactionDelegateInternal-disabledTransactions-limit");
        this.asyncEndCTCMap = new BoundedConcurrentWeakKeyIdentityHashMap(schedulerManager, 500, "TransactionMonitoringService", "sdk-ctc-stash-limit", null, logger);
        this.txIdManager = txIdManager;
        this.txMonitor = TransactionMonitoringService.getTransactionMonitor();
        this.txCorrelator = new TransactionCorrelatorInstance();
        this.asyncCorrelationADDRepository = addRepository;
        this.serviceEndpointDelegate = serviceEndpointDetector;
        this.disablingHeaderReader = reader;
    }

    /**
     * Same setup as the public constructor, except that the monitor and correlator come in as
     * arguments rather than from static lookups.
     */
    protected NewTransactionDelegateInternal(IConfigManager configManager, IAgentSchedulerManager schedulerManager, int txTimeoutInSeconds, int threadActivityTimeoutInSeconds, ITransactionMonitor monitor, ITransactionIdManager txIdManager, ITransactionCorrelator correlator, AsyncCorrelationADDRepository addRepository, AsyncPayloadContextMap contextMap, ThreadLocalManager threadLocalManager, AsyncTransactionUtil txUtil, DisablingHeaderReader reader, IServiceEndpointDetector serviceEndpointDetector) {
        this.watchman = this.createNewTransactionWatchman(configManager, schedulerManager.getAgentGlobalScheduler(), txTimeoutInSeconds, threadActivityTimeoutInSeconds);
        this.disabledTransactions = new BoundedConcurrentHashMap(4, 2000, "TransactionMonitoringService", "NewTransactionDelegateInternal-disabledTransactions-limit");
        this.asyncEndCTCMap = new BoundedConcurrentWeakKeyIdentityHashMap(schedulerManager, 500, "TransactionMonitoringService", "sdk-ctc-stash-limit", null, logger);
        this.txIdManager = txIdManager;
        this.txMonitor = monitor;
        this.txCorrelator = correlator;
        this.asyncCorrelationADDRepository = addRepository;
        this.serviceEndpointDelegate = serviceEndpointDetector;
        this.disablingHeaderReader = reader;
    }

    /**
     * Gives the watchman a back reference to this delegate together with the scheduler and both
     * timeouts.
     */
    protected NewTransactionWatchman createNewTransactionWatchman(IConfigManager configManager, IAgentScheduledExecutorService scheduler, int txTimeoutInSeconds, int threadActivityTimeoutInSeconds) {
        return new NewTransactionWatchman(this, configManager, scheduler, txTimeoutInSeconds, threadActivityTimeoutInSeconds);
    }

    /**
     * Forwards an identifier change so the watchman keeps tracking the same transaction under its
     * new id.
     */
    public void onResetTransactionId(String oldTransactionId, String newTransactionId) {
        this.watchman.resetTransactionFromWatchList(oldTransactionId, newTransactionId);
    }

    /**
     * Ends the transaction using the calling thread's own BT context, which is the one detached
     * when the call is not multi-threaded.
     */
    @Override
    public boolean endContinuingTransaction(ITransactionIdentifier txID, boolean isMultiThreaded) {
        return this.endContinuingTransaction(txID, isMultiThreaded, this.txMonitor.getBTContext());
    }

    /**
     * Same end path as a normal end, after first asking a LocalSegmentContext to diagnose itself.
     */
    @Override
    public boolean killContinuingTransaction(ITransactionIdentifier txId, boolean multithread, IBTContext btCtx) {
        this.troubleshoot(txId);
        return this.endContinuingTransaction(txId, multithread, btCtx);
    }

    /**
     * Only a LocalSegmentContext gets diagnoseTxn. Other types and a null lookup fall through
     * without doing anything, since instanceof is false for null.
     */
    private void troubleshoot(ITransactionIdentifier txId) {
        ICurrentTransactionContext txCtx = this.txIdManager.getTransactionContext(txId);
        if (txCtx instanceof LocalSegmentContext) {
            LocalSegmentContext lsMgr = (LocalSegmentContext)txCtx;
            lsMgr.diagnoseTxn();
        }
    }

    public boolean endContinuingTransaction(ITransactionIdentifier txID, boolean isMultithreaded, IBTContext btCtx) {
        ICurrentRequestContext currentRequestContext = null;
        ICurrentTransactionContext currentTxn = this.txIdManager.getTransactionContext(txID);
        // No live context: the thread-local caches are cleared either way. A refused begin is then
        // forgotten quietly, and any other identifier is logged as ended without a begin.
        if (currentTxn == null) {
            this.cleanupThreadLocalData();
            // A non-null remove result means this identifier was refused at begin, so returning
            // false here is expected and is not logged.
            if (this.disabledTransactions.remove(txID) != null) {
                return false;
            }
            logger.info("endContinuingTransaction :: NO transaction associated with this identifier[" + txID + "]. Please make sure beginContinuingTransaction api is invoked before calling this api ");
            return false;
        }
        // Locks the context because the watchman timer may end the same context concurrently.
        // Whichever side gets the lock first ends it, and the other sees it as inactive.
        synchronized (currentTxn) {
            try {
                if (currentTxn.isActiveTransaction()) {
                    // A multi-threaded continuing transaction had its snapshot paused right after
                    // it began; it is resumed so that the ending work is captured.
                    if (isMultithreaded) {
                        this.txMonitor.resumeSnapshot(currentTxn);
                    }
                    currentRequestContext = this.txMonitor.getCurrentRequestContext();
                    // endSegment closes the segment before the total time is read and the segment
                    // reported. The snapshot is then filled and onTransactionEnd runs.
                    currentTxn.endSegment(currentRequestContext);
                    int timeTaken = currentTxn.getTotalTime();
                    currentTxn.reportSegmentUnlessInExecutorMode();
                    // The transaction has errors but no snapshot, so a snapshot is started for the
                    // sampled error before the transaction ends.
                    if (currentTxn.getErrors() != null && !currentTxn.isSnapshotEnabled()) {
                        this.txMonitor.startSnapshotForSampledError(currentTxn, currentTxn.getTransaction().getId());
                    }
                    this.txMonitor.fillSnapshotWithCSD(currentTxn, currentRequestContext);
                    this.txMonitor.onTransactionEnd(currentTxn);
                    // Only the last link of the caller chain, the hop that called into this tier,
                    // is examined.
                    List<ComponentLink> callerComponentList = currentTxn.getCallerComponentList();
                    if (callerComponentList != null && callerComponentList.size() > 0) {
                        ComponentLink lastCL = callerComponentList.get(callerComponentList.size() - 1);
                        String fromComponentID = lastCL.getFromComponentID();
                        TransactionExitPointType transactionExitPointType = lastCL.getExitPointType();
                        String asyncServiceName = lastCL.getExitPointSubType();
                        // && binds tighter than ||, so this fires when isDoNotResolve is true, or
                        // when the caller is unresolved and the call came over JMS or a custom
                        // async messaging service. Example: an id containing "{[UNRESOLVED][" over
                        // JMS records an occurrence; the same id over another exit type does not.
                        if (currentTxn.isDoNotResolve() || fromComponentID.contains("{[UNRESOLVED][") && (transactionExitPointType == TransactionExitPointType.JMS || AsyncMessagingType.isCustomAsyncMessagingService(asyncServiceName))) {
                            this.txMonitor.getComponentMetricReporter().addToIncomingCallOccurrence(fromComponentID, callerComponentList, transactionExitPointType, asyncServiceName);
                        }
                    }
                    // Unmapping, then marking inactive, then unwatching means later lookups find
                    // nothing and the timer no longer tries to end this context.
                    this.txIdManager.removeTransaction(currentTxn);
                    currentTxn.setActiveTransaction(false);
                    this.watchman.removeTransactionFromWatchList(txID);
                    this.txMonitor.getCrossAppMetricReporter().reportDownstreamCallEnded();
                    if (logger.isDebugEnabled()) {
                        logger.debug("In endContinuingTransaction for " + currentTxn + ", time taken " + timeTaken);
                    }
                    // End-to-end latency is handled only for async continuation transactions whose
                    // identification context says this tier has an end-to-end latency config.
                    if (currentTxn.isAsyncContinuationTransaction()) {
                        TransactionIdentificationContext tic = currentTxn.getTransactionIdentificationContext();
                        if (tic != null && tic.isETELatencyLastThreadOnTierConfigPresent()) {
                            AsyncMetricReporter asyncMetricReporter = this.txMonitor.getAsyncMetricReporter();
                            // The returned flag decides whether the debug line is logged. It is
                            // also passed on, so segment metrics are reported whether or not the
                            // end-to-end segment ended here.
                            boolean segEnded = asyncMetricReporter.endE2eLatencySegment(tic);
                            if (segEnded) {
                                AsyncTransactionConfig config = tic.getAsyncTransactionConfigForEndOnThisTier();
                                if (config != null) {
                                    logger.debugParams("End-to-end latency metric updated for transaction: {} config used: {}", new Object[]{currentTxn.getTransaction().getDisplayName(), config});
                                }
                            }
                            asyncMetricReporter.reportEteLatencySegmentMetrics(tic, segEnded);
                        }
                    }
                } else {
                    logger.info("In endContinuingTransaction : transaction is not active, it was terminated by timer thread.");
                }
            }
            finally {
                // Runs even when the context was already inactive or a step threw. A
                // single-threaded transaction was bound to this thread's holder at begin, so it is
                // detached here. A multi-threaded one never was.
                if (!isMultithreaded) {
                    this.txMonitor.removeTransaction(btCtx, true);
                }
            }
        }
        // Returns true whenever a context was found, including when the timer had already ended
        // it.
        return true;
    }

    @Override
    public int getApiTransactionTimeout() {
        return this.watchman.getApiTransactionTimeout();
    }

    @Override
    public int getThreadActivityTimeout() {
        return this.watchman.getThreadActivityTimeout();
    }

    /**
     * Clears the watchman, the refused identifiers and both thread-locals across all threads. A
     * ReflectionException from unsafeClear is logged only when it is not marked cached, so a
     * repeated failure is not logged again.
     */
    @Override
    public void onTransactionMonitorHotDisable() {
        this.watchman.onTransactionMonitorHotDisable();
        this.disabledTransactions.clear();
        try {
            currentThreadSnapshotExitCall.unsafeClear();
        }
        catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Cannot clear current thread snapshot exit call threadlocal map", e);
            }
        }
        TransactionMonitorHelper.clearCachedState();
        try {
            this.disabledTx.unsafeClear();
        }
        catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Cannot clear disabled transactions threadlocal map", e);
            }
        }
    }

    /**
     * Does nothing: the maps and thread-locals cleared on disable refill as later begin and add
     * calls arrive.
     */
    @Override
    public void onTransactionMonitorHotEnable() {
    }

    @Override
    public TransactionIdentificationContext beginContinuingTransaction(TransactionIdentificationContext txIdCtx, boolean isMultiThreaded) {
        // A context still mapped under this identification context means the previous end was
        // never called, so it is ended before a new one begins.
        ICurrentTransactionContext currentTxn = this.txIdManager.getTransactionContext(txIdCtx);
        if (currentTxn != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("beginContinuingTransaction :: End continuing transaction was not invoked, forcing the end call before beginning a new one");
            }
            this.endContinuingTransaction(txIdCtx, isMultiThreaded);
        }
        // Detection counts as disabled if the shared marker instance is passed, compared by
        // identity, or if the context's own flag is set.
        if (txIdCtx != TransactionIdentificationContext.disableDownStreamTxDetectionMarker && !txIdCtx.isDisableDownStreamTxDetection()) {
            // An over-long caller chain returns null without recording the identifier, so the
            // later end call logs that no transaction was begun.
            if (this.txCorrelator.isCallerChainTooLong(txIdCtx.getCallerChain())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Stopping correlation here. Component chaining exceeds metric length limit " + CollectionHelper.collectionToString(txIdCtx.getCallerChain()));
                }
                return null;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Create a new BT Object. requestGuid = " + txIdCtx.getBtID() + ", requestGuidOrCorrelationHeader = " + txIdCtx.getRequestGuidOrCorrelationHeader() + " , callerchain = " + CollectionHelper.collectionToString(txIdCtx.getCallerChain()));
            }
            ICurrentTransactionContext continuingTxn = TransactionMonitorHelper.generateContinuingTransactionContext(this.txMonitor, txIdCtx);
            continuingTxn.setEteLatencyDefinedTransaction(txIdCtx.isDefinedETELatencyTransaction());
            // A multi-threaded context gets its own data handler and is not added to this thread's
            // holder or to in-flight transactions, so no single thread owns it. A single-threaded
            // context is bound to the calling thread.
            if (isMultiThreaded) {
                continuingTxn.setDataHandler(new TransactionDataHandler(continuingTxn));
                continuingTxn.setMultiThreadedTransaction(true);
            } else {
                this.txMonitor.addToTransactionHolder(continuingTxn);
                this.txMonitor.addToInflightTransactions(continuingTxn);
            }
            // Initialised only after the data handler has been chosen above, so the multi-threaded
            // handler is the one initialised.
            continuingTxn.getDataHandler().initTransaction(markerInterceptor);
            this.txIdManager.addTransactionIdentificationContextToCurrentTransactionContextMapping(txIdCtx, continuingTxn);
            this.txMonitor.onTransactionStart(continuingTxn, RootNode.ROOT_NODE);
            // The snapshot of a multi-threaded transaction stays paused from here until
            // endContinuingTransaction resumes it.
            if (isMultiThreaded) {
                this.txMonitor.pauseSnapshot(continuingTxn);
            }
            // The last argument is true for continuing transactions and false for originating
            // ones.
            this.watchman.addTransactionToWatchList(txIdCtx, isMultiThreaded, true);
            return txIdCtx;
        }
        // Refused path: detection is turned off on the monitor, and the identifier is stored with
        // an empty value so its end call returns false quietly.
        this.txMonitor.disableDownstreamTransactionDetection();
        this.disabledTransactions.put(txIdCtx, "");
        if (logger.isDebugEnabled()) {
            logger.debug("Downstream transaction detection is disabled. Continuing transaction cannot be started for the upstream transaction");
        }
        return null;
    }

    /**
     * Like beginContinuingTransaction with a header, except the context is whatever transaction is
     * current on this thread rather than one built from the header. The header is used only for
     * the disabling check and as the return value.
     */
    public String continueTransaction(String appdTransactionHeader, boolean createContinuingTransaction, ITransactionIdentifier txId) {
        ICurrentTransactionContext currentTxn = this.txIdManager.getTransactionContext(txId);
        if (currentTxn != null) {
            logger.info("beginContinuingTransaction :: End continuing transaction was not invoked, forcing the end call before begining a new one");
            this.endContinuingTransaction(txId, createContinuingTransaction);
        }
        ICurrentTransactionContext context = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
        return this.updateTransactionContext(txId, context, createContinuingTransaction, appdTransactionHeader);
    }

    @Override
    public String beginContinuingTransaction(String appdTransactionHeader, String uniqueIdentifierForTransaction, boolean createContinuingTransaction) {
        // The identifier is built from the header with flag true, the same way
        // endContinuingTransaction(String, boolean) builds it, so passing the same header to the
        // end call finds this transaction.
        ITransactionIdentifier txId = new TransactionIdentifier(appdTransactionHeader, true);
        return this.beginContinuingTransaction(appdTransactionHeader, createContinuingTransaction, txId);
    }

    public String beginContinuingTransaction(String appdTransactionHeader, boolean createContinuingTransaction, ITransactionIdentifier txId) {
        ICurrentTransactionContext currentTxn = this.txIdManager.getTransactionContext(txId);
        if (currentTxn != null) {
            logger.info("beginContinuingTransaction :: End continuing transaction was not invoked, forcing the end call before begining a new one");
            this.endContinuingTransaction(txId, createContinuingTransaction);
        }
        // The correlator builds a context from the header; it returns null when it cannot, which
        // updateTransactionContext handles.
        ICurrentTransactionContext context = this.txCorrelator.generateContinuingTransactionContext(appdTransactionHeader, true);
        return this.updateTransactionContext(txId, context, createContinuingTransaction, appdTransactionHeader);
    }

    /**
     * Shared tail of the header-based begins. It returns the header on success and null when there
     * is no context. The mapping uses the context's own identification context rather than txId.
     */
    private String updateTransactionContext(ITransactionIdentifier txId, ICurrentTransactionContext context, boolean createContinuingTransaction, String appdTransactionHeader) {
        if (context == null) {
            // The header itself asks for correlation to be disabled, so the identifier is
            // remembered with its header and its end call later returns false quietly.
            if (this.disablingHeaderReader.shouldDisableCorrelation(new CorrelationHeader(appdTransactionHeader))) {
                this.disabledTransactions.put(txId, appdTransactionHeader);
                this.txMonitor.disableDownstreamTransactionDetection();
                logger.info("beginContinuingTransaction :: Originating businessTransaction not registered yet, multi threaded transaction will not be inititaed for this request thread.");
                return null;
            }
            // Any other null context is only warned about; the identifier is not recorded, so its
            // end call logs a missing begin.
            logger.warn("beginContinuingTransaction :: Transaction Context could not be created for appDynamicsTransactionHeader [" + appdTransactionHeader + "]");
            return null;
        }
        // Same split as the other begin: multi-threaded gets its own handler and stays unbound,
        // single-threaded is bound to this thread and tracked in flight.
        if (createContinuingTransaction) {
            context.setDataHandler(new TransactionDataHandler(context));
            context.setMultiThreadedTransaction(true);
        } else {
            this.txMonitor.addToTransactionHolder(context);
            this.txMonitor.addToInflightTransactions(context);
        }
        context.getDataHandler().initTransaction(markerInterceptor);
        this.txIdManager.addTransactionIdentificationContextToCurrentTransactionContextMapping(context.getTransactionIdentificationContext(), context);
        this.txMonitor.onTransactionStart(context, RootNode.ROOT_NODE);
        if (createContinuingTransaction) {
            this.txMonitor.getSnapshotService().pauseSnapshot(context);
        }
        this.watchman.addTransactionToWatchList(context.getTransactionIdentificationContext(), createContinuingTransaction, true);
        return appdTransactionHeader;
    }

    @Override
    public String beginOriginatingTransaction(String transactionName, String uniqueIdentifierForTransaction, boolean createContinuingTransaction) {
        // Defaults the entry point type to "POJO".
        return this.beginOriginatingTransaction(transactionName, uniqueIdentifierForTransaction, createContinuingTransaction, "POJO");
    }

    public String beginOriginatingTransaction(String transactionName, String uniqueIdentifierForTransaction, boolean createContinuingTransaction, String entryPointType) {
        // Originating identifiers use flag false, as do endOriginatingTransaction(String, ...) and
        // addCurrentThreadToTransaction(String, ...), so one unique identifier ties the begin, the
        // thread joins and the end together.
        ITransactionIdentifier txId = new TransactionIdentifier(uniqueIdentifierForTransaction, false);
        ICurrentTransactionContext origCtx = this.txIdManager.getTransactionContext(txId);
        if (origCtx != null) {
            rateLimitLogger.info("beginOriginatingTransaction :: End originating transaction was not invoked, forcing the end call before beginning a new one");
            this.endOriginatingTransaction(uniqueIdentifierForTransaction, createContinuingTransaction);
        }
        // Returns null when no BT can be found or created for the name and entry point type; begin
        // then returns null and nothing is recorded.
        AgentBusinessTransaction agentBT = TransactionMonitorHelper.getOrCreateBusinessTransaction(transactionName, entryPointType);
        if (agentBT == null) {
            rateLimitLogger.warn("beginOriginatingTransaction :: Business Transaction could not be initialized with name [" + transactionName + "], uniqueIdentifierForTransaction [" + txId + "] . Multi threaded transaction will not be initiated for this request thread.");
            return null;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("beginOriginatingTransaction :: Identified Transaction/s  [" + agentBT + "]");
        }
        // Adding the BT to the monitor binds a new context to this thread, which is then read
        // back. A null read means monitoring is off.
        this.txMonitor.addTransactionToMonitor(agentBT);
        ICurrentTransactionContext currentTxn = this.txMonitor.getCurrentTransaction();
        if (currentTxn == null) {
            rateLimitLogger.error("Failed to get the current transaction, monitoring is disabled");
            return null;
        }
        currentTxn.getDataHandler().initTransaction(markerInterceptor);
        // The identification context takes its request GUID from the identifier, so threads that
        // join later carry the same GUID through createTransactionIdentificationContext.
        TransactionIdentificationContext txIdCtx = new TransactionIdentificationContext(currentTxn, false, false, txId.getRequestGuid());
        currentTxn.setTransactionIdentificationContext(txIdCtx);
        this.txIdManager.addTransactionIdentificationContextToCurrentTransactionContextMapping(currentTxn.getTransactionIdentificationContext(), currentTxn);
        this.txMonitor.onTransactionStart(currentTxn, RootNode.ROOT_NODE);
        // In multi-threaded mode the snapshot is paused and the transaction is detached from this
        // thread at once, so any thread may join or end it. Otherwise it stays bound and is
        // tracked in flight.
        if (createContinuingTransaction) {
            currentTxn.setMultiThreadedTransaction(true);
            this.txMonitor.getSnapshotService().pauseSnapshot(currentTxn);
            this.txMonitor.removeTransaction();
        } else {
            this.txMonitor.addToInflightTransactions(currentTxn);
        }
        this.watchman.addTransactionToWatchList(txIdCtx, createContinuingTransaction, false);
        // Both arguments come from the BT context that is current on this thread after the steps
        // above.
        this.setBtIdInCrossAppBreadCrumb(this.txMonitor.getBTContext(), this.txMonitor.getBTContext().getCurrentTransaction());
        return uniqueIdentifierForTransaction;
    }

    /**
     * Writes the BT id as a decimal string, for example 42 becomes "42". It does nothing when
     * there is no breadcrumb or the id is 0, which addCurrentThreadToTransaction also treats as a
     * BT that is not registered.
     */
    private void setBtIdInCrossAppBreadCrumb(IBTContext btCtx, ICurrentTransactionContext currentTxn) {
        CrossAppBreadCrumb breadCrumb = btCtx.getCrossAppBreadCrumb();
        if (breadCrumb != null) {
            long bTId = currentTxn.getTransaction().getId();
            if (bTId != 0L) {
                breadCrumb.setDownstreamBTid(Long.toString(bTId));
            }
        }
    }

    /**
     * Joins the calling thread to a live originating transaction as a child segment. It returns
     * true only when the BT id is non-zero and the activity name already has a registered id.
     */
    public boolean addCurrentThreadToTransaction(ITransactionIdentifier txId, String activityName, Map<String, String> properties) {
        ICurrentTransactionContext originatingContext = this.txIdManager.getTransactionContext(txId);
        if (originatingContext == null) {
            // Joining a refused identifier sets the thread flag, so the property and activity-name
            // calls that follow on this thread become no-ops.
            if (this.disabledTransactions.get(txId) != null) {
                logger.info("addCurrentThreadToTransaction :: BusinessTransaction not registered yet, multi threaded transaction will not be initiated for this request thread.");
                this.disabledTx.set(true);
                return false;
            }
            logger.warn("addCurrentThreadToTransaction :: In 'addCurrentThreadToTransaction' no transaction is started with the identifier[" + txId + "]. Please make sure begin...Transaction api is invoked before calling this api ");
            return false;
        }
        ICurrentTransactionContext currentThreadTxn = this.txMonitor.getCurrentTransaction();
        // A leftover binding on this thread is ended first, so the thread belongs to only one
        // transaction at a time.
        if (currentThreadTxn != null) {
            logger.warn("addCurrentThreadToTransaction ::: Remove current thread was not invoked on this thread, forcing remove call before adding again");
            this.removeCurrentThreadFromTransaction(null, null);
        }
        long originatingBtID = originatingContext.getTransaction().getId();
        // A null id means the activity name has no registered id yet; the join then fails and
        // detection is turned off below.
        Long id = this.asyncCorrelationADDRepository.getRegisteredIdOrQueueForRegistration(activityName);
        if (originatingBtID != 0L && id != null) {
            // true gives this hop its own copy of the caller chain, so the edits that follow leave
            // the originating context's list unchanged.
            TransactionIdentificationContext txIdCtxForCurrentHop = this.createTransactionIdentificationContext(originatingContext, true);
            this.updateCallerChainAndSnapshotSequence(originatingContext, id, txIdCtxForCurrentHop);
            // The child context takes its snapshot, dev-mode, caller-chain and skewed start-time
            // settings from the hop's identification context before it is bound, mapped and
            // started.
            currentThreadTxn = this.txMonitor.addChildSegmentToMonitor(txIdCtxForCurrentHop);
            currentThreadTxn.setTransactionIdentificationContext(txIdCtxForCurrentHop);
            currentThreadTxn.setContinuingTransaction(true);
            currentThreadTxn.setSnapshotEnabled(txIdCtxForCurrentHop.isSnapshotEnabled());
            currentThreadTxn.setDevModeEnabled(txIdCtxForCurrentHop.isDevModeEnabled());
            currentThreadTxn.setCallerComponentList(txIdCtxForCurrentHop.getCallerChain());
            currentThreadTxn.setSkewAdjustedBeginTimestamp(txIdCtxForCurrentHop.getSkewAdjustedOriginTimeStamp());
            this.txMonitor.addToTransactionHolder(currentThreadTxn);
            this.txIdManager.addTransactionIdentificationContextToCurrentTransactionContextMapping(txIdCtxForCurrentHop, currentThreadTxn);
            currentThreadTxn.getDataHandler().initTransaction(markerInterceptor);
            this.txMonitor.onTransactionStart(currentThreadTxn, RootNode.ROOT_NODE);
            // Properties go onto the child's snapshot through the same checks as the public call.
            this.addPropertiesForCurrentThread(properties);
            this.disabledTx.set(false);
            // Watched as a thread, so the thread activity timeout applies to it rather than the
            // transaction timeout.
            this.watchman.addThreadToWatchList(currentThreadTxn);
            if (logger.isDebugEnabled()) {
                logger.debug("Added current thread with activityName [" + activityName + "], properties [" + properties + "] to transaction [" + originatingContext.getTransactionIdentificationContext().getRequestGuidOrCorrelationHeader() + "]");
            }
            return true;
        }
        // The failure path turns off detection but does not set disabledTx.
        this.txMonitor.disableDownstreamTransactionDetection();
        logger.warn("This thread could not be added as the activityName hasn't been registered yet or the BT isn't registered yet.Transaction discovery on this will be disabled");
        return false;
    }

    @Override
    public boolean addCurrentThreadToTransaction(String txId, String activityName, Map<String, String> properties) {
        ITransactionIdentifier transactionIdentifier = new TransactionIdentifier(txId, false);
        return this.addCurrentThreadToTransaction(transactionIdentifier, activityName, properties);
    }

    /**
     * When registerChildThreadForExecutorOrTimer is true, each caller link is copied into a list
     * that starts at the chain's size and is capped at 500. When it is false, the hop shares the
     * originating context's list, so later edits change both.
     */
    TransactionIdentificationContext createTransactionIdentificationContext(ICurrentTransactionContext originatingTxn, boolean registerChildThreadForExecutorOrTimer) {
        TransactionIdentificationContext txIdCtxForCurrentHop = new TransactionIdentificationContext(originatingTxn, false, false, originatingTxn.getRequestGUID());
        if (registerChildThreadForExecutorOrTimer) {
            BoundedArrayList<ComponentLink> newCompLinks = new BoundedArrayList<ComponentLink>(originatingTxn.getCallerComponentList().size(), 500, "TransactionMonitoringService", "Tx-NewTransactionDelegateInternal-compLinks-limit");
            for (ComponentLink cl : originatingTxn.getCallerComponentList()) {
                newCompLinks.add(new ComponentLink(cl.getFromComponentID(), cl.getLatestThreadAddId(), cl.getToComponentID(), cl.getExitPointType(), cl.getExitPointSubType()));
            }
            txIdCtxForCurrentHop.setCallerChain(newCompLinks);
        } else {
            txIdCtxForCurrentHop.setCallerChain(originatingTxn.getCallerComponentList());
        }
        return txIdCtxForCurrentHop;
    }

    /**
     * Records this thread hop in the caller chain. An empty chain gets a first link, a last link
     * that captures a thread fork has its latest thread id overwritten, and otherwise a link is
     * appended. Example: chain [A to B], last link not a fork, id 7 gives [A to B, (this
     * component, "7")].
     */
    private void updateCallerChainAndSnapshotSequence(ICurrentTransactionContext originatingTxn, Long id, TransactionIdentificationContext txIdCtxForCurrentHop) {
        List<ComponentLink> callerChainForDownstreamHop = txIdCtxForCurrentHop.getCallerChain();
        if (callerChainForDownstreamHop.isEmpty()) {
            callerChainForDownstreamHop.add(new ComponentLink(TransactionMonitoringService.getComponentIDString(), String.valueOf(id)));
        } else {
            ComponentLink lastCL = callerChainForDownstreamHop.get(callerChainForDownstreamHop.size() - 1);
            if (lastCL.isCapturingThreadFork()) {
                lastCL.setLatestThreadAddId(String.valueOf(id));
            } else {
                callerChainForDownstreamHop.add(new ComponentLink(TransactionMonitoringService.getComponentIDString(), String.valueOf(id)));
            }
        }
        // Each call takes the next value of the originating context's exit call counter, so every
        // joined thread gets a distinct sequence in its snapshot.
        txIdCtxForCurrentHop.prepareSnapshotSequenceStringForDownstream(originatingTxn.incrementAndGetExitCallCounter());
    }

    private boolean checkIfDisabled() {
        // Never null, because TDIClearableThreadLocal starts each thread at false; that keeps the
        // Boolean unboxing here from failing.
        return this.disabledTx.get();
    }

    /**
     * Returns false when the thread is flagged, the name is null, or no transaction is current.
     * Otherwise it names the activity and copies the name into the thread's snapshot exit call
     * when one is present.
     */
    @Override
    public boolean setActivityNameForCurrentThread(String activityName) {
        if (this.checkIfDisabled()) {
            return false;
        }
        if (activityName == null) {
            return false;
        }
        ICurrentTransactionContext currentThreadTxn = this.txMonitor.getCurrentTransaction();
        if (currentThreadTxn == null) {
            return false;
        }
        currentThreadTxn.setActivityName(activityName);
        SnapshotExitCall snapshotExitCall = currentThreadSnapshotExitCall.get();
        if (snapshotExitCall != null) {
            snapshotExitCall.setDetailString(activityName);
        }
        return true;
    }

    /**
     * Returns true whenever a transaction is current, even if it has no snapshot and the property
     * is therefore dropped.
     */
    @Override
    public boolean addPropertyForCurrentThread(String propertyName, String propertyValue) {
        if (propertyName == null || this.checkIfDisabled()) {
            return false;
        }
        ICurrentTransactionContext currentThreadTxn = this.txMonitor.getCurrentTransaction();
        if (currentThreadTxn == null) {
            return false;
        }
        Snapshot currentSnapshot = this.getCurrentSnapshot();
        if (currentSnapshot != null) {
            currentSnapshot.addToProperty(propertyName, propertyValue);
        }
        return true;
    }

    /**
     * An empty map returns false as well as a null one. Each entry is added to the current
     * snapshot, and a null snapshot drops them all while still returning true.
     */
    @Override
    public boolean addPropertiesForCurrentThread(Map<String, String> properties) {
        if (properties == null || properties.isEmpty() || this.checkIfDisabled()) {
            return false;
        }
        ICurrentTransactionContext currentThreadTxn = this.txMonitor.getCurrentTransaction();
        if (currentThreadTxn == null) {
            return false;
        }
        Snapshot currentSnapshot = this.getCurrentSnapshot();
        if (currentSnapshot != null) {
            Set<String> propertyNames = properties.keySet();
            for (String propertyName : propertyNames) {
                currentSnapshot.addToProperty(propertyName, properties.get(propertyName));
            }
        }
        return true;
    }

    /**
     * Returns null when no transaction is current on this thread.
     */
    private Snapshot getCurrentSnapshot() {
        ICurrentTransactionContext currentThreadTxn = this.txMonitor.getCurrentTransaction();
        if (currentThreadTxn == null) {
            return null;
        }
        return this.getSnapshot(currentThreadTxn);
    }

    private Snapshot getSnapshot(ICurrentTransactionContext currentThreadTxn) {
        return currentThreadTxn.getSnapshot();
    }

    /**
     * Ends the calling thread's part of the transaction it joined. A throwable is reported both to
     * the error monitor and on the thread's context. addCurrentThreadToTransaction calls this with
     * nulls to clear a leftover binding.
     */
    @Override
    public boolean removeCurrentThreadFromTransaction(String msgPrefixForErrorDetails, Throwable t) {
        ICurrentTransactionContext currentThreadTxn = this.txMonitor.getCurrentTransaction();
        if (currentThreadTxn == null) {
            logger.info("removeCurrentThreadFromTransaction ::: Current thread was not associated with a transaction. Please make sure addCurrentThreadToTransaction api is invoked with a valid transaction id before calling this api");
            return false;
        }
        if (t != null) {
            IErrorObject errorObject = ErrorObjectFactory.getErrorObject(t, msgPrefixForErrorDetails);
            this.txMonitor.getErrorMonitor().reportError(errorObject);
            currentThreadTxn.reportError(errorObject);
        }
        try {
            this.removeThreadFromTransaction(currentThreadTxn);
        }
        finally {
            this.txMonitor.removeTransaction();
            currentThreadSnapshotExitCall.remove();
        }
        return true;
    }

    @Override
    public void removeThreadFromTransaction(ICurrentTransactionContext currentTxn) {
        // Locks the context against the watchman timer; an inactive context was already ended by
        // the timer and is only logged.
        synchronized (currentTxn) {
            if (currentTxn.isActiveTransaction()) {
                // Each thread error is reported to the error monitor and also passed to the
                // originating context, which is found by request GUID, with a prefix naming the
                // activity. Without an originating context nothing is passed on.
                if (currentTxn.getDataHandler().hasError()) {
                    ICurrentTransactionContext originatingContext = this.txIdManager.getOriginatingTransactionContext(currentTxn.getRequestGUID());
                    if (originatingContext != null) {
                        for (IErrorObject errorObject : currentTxn.getErrors()) {
                            this.txMonitor.getErrorMonitor().reportError(errorObject);
                            String msgPrefix = this.getErrorMsgPrefix(currentTxn);
                            originatingContext.getDataHandler().getErrorHandler().reportThreadError(errorObject, msgPrefix);
                        }
                    }
                }
                // Same close sequence as ending a transaction, minus the downstream-call report,
                // and the thread is removed from the watch list rather than a transaction.
                ICurrentRequestContext currentRequestContext = this.txMonitor.getCurrentRequestContext();
                currentTxn.endSegment(currentRequestContext);
                int timeTaken = currentTxn.getTotalTime();
                currentTxn.reportSegmentUnlessInExecutorMode();
                this.txMonitor.fillSnapshotWithCSD(currentTxn, currentRequestContext);
                this.txMonitor.onTransactionEnd(currentTxn);
                this.txIdManager.removeTransaction(currentTxn);
                currentTxn.setActiveTransaction(false);
                this.watchman.removeThreadFromWatchList(currentTxn);
                if (logger.isDebugEnabled()) {
                    logger.debug("In removeThreadFromTransaction for name=" + currentTxn.getActivityName() + ", thread=" + Thread.currentThread() + ", time taken=" + timeTaken);
                }
            } else {
                logger.info("Transaction " + currentTxn.getActivityName() + " is not active, it was terminated by timer thread.");
            }
        }
    }

    /**
     * Builds the prefix for thread errors passed to the originating context. Example: activity
     * "loadOrders" gives "Occurred in async activity loadOrders"; a null name leaves the text
     * ending in a space.
     */
    private String getErrorMsgPrefix(ICurrentTransactionContext currentThreadTxn) {
        StringBuilder sb = new StringBuilder();
        sb.append("Occurred in async activity ");
        if (currentThreadTxn.getActivityName() != null) {
            sb.append(currentThreadTxn.getActivityName());
        }
        return sb.toString();
    }

    @Override
    public boolean endContinuingTransaction(String transactionIdentifier, boolean isMultithreaded) {
        return this.endContinuingTransaction(new TransactionIdentifier(transactionIdentifier, true), isMultithreaded);
    }

    @Override
    public boolean endOriginatingTransaction(String transactionIdentifier, boolean createContinuingTransaction) {
        // Ends with no error prefix and no throwable.
        return this.endOriginatingTransaction(transactionIdentifier, createContinuingTransaction, null, null);
    }

    /**
     * Reports the details as an error against this thread's current transaction; it does nothing
     * when no transaction is current.
     */
    public void markTransactionAsError(String errorDetails) {
        ICurrentTransactionContext ctc = this.txMonitor.getCurrentTransaction();
        if (ctc != null) {
            SimpleStringError errorObject = new SimpleStringError(errorDetails);
            this.txMonitor.getErrorMonitor().reportError(errorObject, ctc);
        }
    }

    /**
     * Diagnoses a LocalSegmentContext first, then follows the normal originating end path.
     */
    @Override
    public boolean killOriginatingTransaction(ITransactionIdentifier txId, boolean isMultithreaded, String msgPrefixForErrorDetails, Throwable t, IBTContext btCtx) {
        this.troubleshoot(txId);
        return this.endOriginatingTransaction(txId, isMultithreaded, msgPrefixForErrorDetails, t, btCtx);
    }

    public boolean endOriginatingTransaction(String transactionIdentifier, boolean createContinuingTransaction, String msgPrefixForErrorDetails, Throwable t) {
        // Flag false matches the identifier built by beginOriginatingTransaction, and the calling
        // thread's BT context is used for detaching.
        return this.endOriginatingTransaction(new TransactionIdentifier(transactionIdentifier, false), createContinuingTransaction, msgPrefixForErrorDetails, t, this.txMonitor.getBTContext());
    }

    /**
     * Mirrors endContinuingTransaction with three differences. The throwable is reported to the
     * error monitor before the lock. The snapshot is resumed through the snapshot service. The
     * sampled-error snapshot starts before endSegment rather than after.
     */
    public boolean endOriginatingTransaction(ITransactionIdentifier txId, boolean createContinuingTransaction, String msgPrefixForErrorDetails, Throwable t, IBTContext btCtx) {
        ICurrentTransactionContext originatingTxn = this.txIdManager.getTransactionContext(txId);
        if (originatingTxn == null) {
            this.cleanupThreadLocalData();
            // A refused identifier is looked up and then removed, so its end is logged once at
            // info level and returns false.
            if (this.disabledTransactions.get(txId) != null) {
                logger.info("endOriginatingTransaction :: BusinessTransaction not registered yet, multi threaded transaction will not be inititaed for this request thread.");
                this.disabledTransactions.remove(txId);
                return false;
            }
            logger.info("endOriginatingTransaction :: Transaction context not associated with this identifier[" + txId + "]. Please make sure beginOriginatingTransaction api is invoked before calling this api ");
            return false;
        }
        if (t != null) {
            IErrorObject errorObject = ErrorObjectFactory.getErrorObject(t, msgPrefixForErrorDetails);
            this.txMonitor.getErrorMonitor().reportError(errorObject);
        }
        synchronized (originatingTxn) {
            try {
                if (originatingTxn.isActiveTransaction()) {
                    ITransactionMonitor transactionMonitor = this.txMonitor;
                    if (createContinuingTransaction) {
                        this.txMonitor.getSnapshotService().resumeSnapshot(originatingTxn);
                    }
                    if (originatingTxn.getErrors() != null && !originatingTxn.isSnapshotEnabled()) {
                        this.txMonitor.startSnapshotForSampledError(originatingTxn, originatingTxn.getTransaction().getId());
                    }
                    ICurrentRequestContext currentRequestContext = this.txMonitor.getCurrentRequestContext();
                    originatingTxn.endSegment(currentRequestContext);
                    int timeTaken = originatingTxn.getTotalTime();
                    originatingTxn.reportSegmentUnlessInExecutorMode();
                    transactionMonitor.fillSnapshotWithCSD(originatingTxn, currentRequestContext);
                    transactionMonitor.onTransactionEnd(originatingTxn);
                    this.txIdManager.removeTransaction(originatingTxn);
                    originatingTxn.setActiveTransaction(false);
                    this.watchman.removeTransactionFromWatchList(txId);
                    transactionMonitor.getCrossAppMetricReporter().reportDownstreamCallEnded();
                    if (logger.isDebugEnabled()) {
                        logger.debug("In endOriginatingTransaction for " + originatingTxn + ", time taken " + timeTaken);
                    }
                } else {
                    logger.info("In endOriginatingTransaction : transaction is not active, it was terminated by timer thread.");
                }
            }
            finally {
                // A multi-threaded originating transaction was detached at begin, so only the
                // single-threaded one is detached from this thread here.
                if (!createContinuingTransaction) {
                    this.txMonitor.removeTransaction(btCtx, true);
                }
            }
        }
        return true;
    }

    /**
     * Takes the context off the watch list by its identification context, without ending it.
     */
    public void removeFromTransactionWatchList(ICurrentTransactionContext currentTransactionContext) {
        this.watchman.removeTransactionFromWatchList(currentTransactionContext.getTransactionIdentificationContext());
    }

    /**
     * Clears this thread's result-set cache, SQL cache and RMI correlation holder on the end paths
     * that find no context, so per-thread caches are not left behind.
     */
    protected void cleanupThreadLocalData() {
        ResultSetTracker.clearCacheForCurrentThread();
        LifeCycleManager.getInjector().getSqlCacheHolder().flushCacheForCurrentThread();
        RMICorelationHolder.getRMICorelationHolder().clear();
    }

    static {
        SNAPSHOT_ONLY_DATA_SCOPE.add(DataScope.SNAPSHOTS);
    }

    /**
     * Thread-local that starts each thread at false rather than null, so checkIfDisabled can unbox
     * it safely.
     */
    static class TDIClearableThreadLocal
    extends ClearableThreadLocal<Boolean> {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    }
}
