/*
 * Decides when to run diagnostic snapshot sessions for business transactions, and hands out
 * snapshot triggers while such a session is active. A scheduled evaluator runs every minute. It
 * lets the session holder end expired sessions and quiet times, then scans every registered
 * transaction. It starts a slow-request or error session when last minute's share of slow or
 * failed calls passes the per-transaction thresholds stored by configure. Policy-failure sessions
 * are started from outside through setupPolicyFailureSessions. On the request path, startSnapshot
 * checks the active session and a shared request counter to decide whether this request is
 * captured.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.sla;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IEventHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotServiceHelper;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallGraphFilteringConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.ISnapshotPolicy;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotTrigger;
import com.fenvetra.ee.agent.appagent.services.snapshot.sla.session.DiagnosticRequestCaptureSession;
import com.fenvetra.ee.agent.appagent.services.snapshot.sla.session.DiagnosticSessionHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SnapshotCollectionPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.uuid.UUIDUtils;

import java.util.Collection;
import java.util.Map;

/**
 * Policy for evaluating the need to collect diagnostic snapshots
 */
@NodePropertyListener(id = "DiagnosticSessionSnapshotPolicy")
public class DiagnosticSessionSnapshotPolicy implements ISnapshotPolicy {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.DiagnosticSessionSnapshotPolicy");

    /**
     * Minimum calls in the last minute before a transaction is checked for outliers; with the
     * default of 10, a transaction with 9 calls is skipped by doEvaluate. Atomic holders let the
     * property setters change these values while the scheduled evaluator reads them.
     */
    private IAgentAtomicInteger minLoadTriggerDiagSess = new AgentAtomicIntegerImpl(10);

    /**
     * Cap on simultaneous diagnostic sessions; the session holder enforces it, and the copy here
     * is only read by the getter and the log messages.
     */
    private IAgentAtomicInteger maxConcurrentDiagnosticSessions = new AgentAtomicIntegerImpl(2);

    /**
     * Gates setupPolicyFailureSessions; while false, no policy-failure session is started.
     */
    private IAgentAtomicBoolean enablePolicySnapshots = new AgentAtomicBooleanImpl(false);

    private final IEventHandler eventHandler;
    private final DiagnosticSessionHolder diagnosticSessionHolder;
    private final BusinessTransactionRegistry btRegistry;
    private final IAgentScheduledFuture outlier;
    private final IRequestCounter counter;
    /**
     * Per-transaction SLA-violation collection settings keyed by transaction ID, filled by
     * configure only for transactions with SLA-violation collection enabled; a transaction absent
     * here is never checked for outliers.
     */
    private final ADConcurrentHashMap<Long, SnapshotCollectionConfig> slaFailureSnapshotConfig = new ADConcurrentHashMap<Long, SnapshotCollectionConfig>();

    public DiagnosticSessionSnapshotPolicy(IConfigManager configManager, BusinessTransactionRegistry btRegistry, CallGraphFilteringConfig filteringConfig,
                                           IEventHandler eventHandler, IAgentScheduledExecutorService scheduler) {
        this.btRegistry = btRegistry;
        // The first outlier evaluation runs one minute after construction, then one minute after
        // each previous run finishes.
        outlier = scheduler.scheduleWithFixedDelay(new OutlierSessionEvaluator(this), 60000, 60000, AgentTimeUnit.MILLISECONDS);
        diagnosticSessionHolder = new DiagnosticSessionHolder(filteringConfig);
        this.eventHandler = eventHandler;
        // Shared diagnostic request counter, used by startSnapshot for both the global and the
        // per-transaction limits.
        counter = RequestCounter.getDiagnosticRequestCounter();
        // Registers this object so that changes to the node properties declared below reach the
        // annotated setters.
        configManager.registerConfigPropertyChangeListener( this );
    }

    /**
     * Builds the policy around a given session holder and request counter, without a registry,
     * event handler or scheduled outlier evaluation.
     * @param sessionHolder
     * @param diagnosticRequestCounter
     */
    public DiagnosticSessionSnapshotPolicy(DiagnosticSessionHolder sessionHolder,IRequestCounter diagnosticRequestCounter){
        this.btRegistry = null;
        this.outlier = null;
        this.diagnosticSessionHolder = sessionHolder;
        this.eventHandler = null;
        this.counter = diagnosticRequestCounter;
    }

    @NodeProperty(key = "min-load-per-minute-diagnostic-session-trigger",
            description = "The minimum load that would trigger a diagnostic session",
            defaultValue = "10")
    public void setMinLoadTriggerDiagSess(int newValue) {
        this.minLoadTriggerDiagSess.set(newValue);
    }

    public int getMinLoadTriggerDiagSess(){
        return this.minLoadTriggerDiagSess.get();
    }

    @NodeProperty(key = "max-concurrent-diagnostic-sessions",
            description = "The number of concurrent diagnostic sessions permitted",
            defaultValue = "2")
    public void setMaxConcurrentDiagnosticSessions(int maxConcurrentDiagnosticSessions) {
        this.maxConcurrentDiagnosticSessions.set(maxConcurrentDiagnosticSessions);
        // Forwarded to the session holder, which is what refuses new sessions once the cap is met.
        diagnosticSessionHolder.setMaxConcurrentDiagSess(maxConcurrentDiagnosticSessions);
    }

    public int getMaxConcurrentDiagnosticSessions(){
        return this.maxConcurrentDiagnosticSessions.get();
    }

    @NodeProperty(key = "enable-policy-snapshots",
            description = "Whether we enable policy snapshots",
            defaultValue = "false")
    public void setEnablePolicySnapshots(boolean newVal){
        this.enablePolicySnapshots.set(newVal);
    }

    public boolean isEnablePolicySnapshots(){
        return enablePolicySnapshots.get();
    }

    /**
     * Cancels the periodic evaluation, passing the interrupt flag to the cancellation, then shuts
     * down the agent-wide outlier evaluator executor at once.
     */
    public void stop(boolean interrupt) {
        outlier.cancel(interrupt);
        AgentSchedulerManager.getAgentOutlierEvaluator().shutdownNow();
    }

    public SnapshotPolicy getName() {
        return SnapshotPolicy.DIAGNOSTIC_SESSION;
    }

    /**
     * Builds a SnapshotCollectionConfig for each configured transaction that has
     * collect-on-SLA-violation enabled, and stores it by transaction ID, replacing any earlier
     * entry; entries for transactions with it disabled are left untouched.
     */
    public void configure(BTConfigurations globalSnapshotConfig) {
        for (Long aLong : globalSnapshotConfig.getConfigurations().keySet()) {
            SnapshotCollectionPolicy policy = ((BTConfiguration) globalSnapshotConfig.getConfigurations().get(aLong)).getPolicy();
            if (policy.isCollectSnapshotOnSLAViolationEnabled()) {
                // Total snapshots for a session is the per-minute count times the duration in
                // minutes, so 5 per minute over 10 minutes gives 50.
                int maxTotalCollections = policy.getNumberOfSnapshotsToCollectOnSLAViolation() * policy.getOnSLAViolationSnapshotCollectionDurationInMinutes();
                SnapshotCollectionConfig config = new SnapshotCollectionConfig(maxTotalCollections,
                        policy.getOnSLAViolationSnapshotCollectionDurationInMinutes(),
                        policy.getAutomaticSlowVolumePercentageThreshold(),
                        policy.getAutomaticErrorVolumePercentageThreshold());
                config.setCollectOutliersOnly(policy.isCollectOutliersOnlyOnSLAViolation());
                config.setMaxAttemptsPerMin(policy.getNumberOfSnapshotsToCollectOnSLAViolation());
                config.setMaxAttemptsPerMinForOutliers(policy.getMaxAttemptsForOutliersOnSLAViolation());
                if(logger.isDebugEnabled()){
                logger.debug("Snapshot Collection Config for BT [" + aLong + " = " + globalSnapshotConfig.getConfigurations().get(aLong) + "] Max Collections ["
                        + maxTotalCollections + "]  Duration [" + policy.getOnSLAViolationSnapshotCollectionDurationInMinutes()
                        + "] Slow percentage threshold [" + policy.getAutomaticSlowVolumePercentageThreshold() + "]"
                        +"Error percentage threshold [" + policy.getAutomaticErrorVolumePercentageThreshold()  +"]");
                }
                slaFailureSnapshotConfig.put(aLong, config);
            }
        }
    }
    /**
     * For each transaction ID with failed policies, starts a policy-failure session. It skips this
     * when policy snapshots are disabled, the transaction is not registered, or the transaction
     * already has an active session or is in quiet time. In the inner map's value arrays, element
     * 0 is a policy summary and element 1 a diagnostic session ID.
     */
    public void setupPolicyFailureSessions(Map<Long,Map<Long, String[]>> policyFailureSessions) {
        if(!isEnablePolicySnapshots()){
            return ;
        }
        for (long btID : policyFailureSessions.keySet()) {
            AgentBusinessTransaction agentBT = btRegistry.getBusinessTransactionForID(btID);
            if (agentBT == null) {
                continue;
            }
            if (!diagnosticSessionHolder.hasActiveSession(btID) && !diagnosticSessionHolder.isInQuietTime(btID)) {
                Map<Long,String[]> policySummaryMap = policyFailureSessions.get(btID);
                StringBuilder policySummary = new StringBuilder();
                policySummary.append("Diagnostic Session for Failed Policy(s) [");
                String diagnosticSessionId = null;
                // Each entry appends its element 0 and a comma, so entries "A" and "B" give
                // "Diagnostic Session for Failed Policy(s) [A,B,]". The session ID comes from the
                // last entry visited, and stays null if the inner map is empty.
                for(Long sessionID : policySummaryMap.keySet()){
                    policySummary.append(policySummaryMap.get(sessionID)[0]).append(",");
                    diagnosticSessionId = policySummaryMap.get(sessionID)[1];
                }
                policySummary.append("]");
                logger.info("Starting Policy Failure driven session for BT [" + btID + "]");
                // The collection config is whatever configure stored for this transaction, which
                // is null if it had no SLA-violation collection enabled.
                diagnosticSessionHolder.startDiagnosticSession(SnapshotPolicy.POLICY_FAILURE_DIAGNOSTIC_SESSION, agentBT, policySummary.toString(), slaFailureSnapshotConfig.get(btID), diagnosticSessionId);
            }
            else{
                logger.info("BT [" + btID + "] already has an active session, or is in quiet time.");
            }
        }
    }

    /**
     * Called per request. It returns a live trigger only when the transaction has an active
     * session that still wants snapshots and the counter admits one more; otherwise it returns the
     * shared empty trigger.
     */
    public SnapshotTrigger startSnapshot(ICurrentTransactionContext currentTransactionContext,  long btID) {
        // The global limit is checked first, so no session lookup happens once the agent-wide cap
        // is hit.
        if (counter.isGlobalLimitReached())
            return SnapshotTrigger.EMPTY_TRIGGER;

        DiagnosticRequestCaptureSession session = diagnosticSessionHolder.getActiveSession(btID);
        if (session != null) {
            if(logger.isDebugEnabled()){
                logger.debug("Diagnostic Session Found for BT ID - " + btID);
            }
            // The short-circuit order matters: the counter is incremented only when the session
            // wants a snapshot, so declined requests do not use up the per-transaction allowance.
            if (session.isSnapshotNeeded() && counter.canStartThenIncrement(btID)) {
                if(logger.isDebugEnabled()){
                    logger.debug("Returning snapshot trigger " + session.getSummaryMessage() + " snapshot policy [" + session.getSnapshotPolicy() + "]");
                }
                // Counted against the session as soon as the trigger is handed out.
                session.addToCollections();
                return new SnapshotTrigger(true, session.getSummaryMessage(),
                        session.getSnapshotPolicy(), session, session.getDiagnosticSessionId());
            }
        }

        return SnapshotTrigger.EMPTY_TRIGGER;
    }

    /**
     * Scans every registered transaction once per scheduled run and starts at most one session per
     * transaction, preferring a slow-request session over an error session.
     */
    private void evaluateOutliersForBT() {
        if(logger.isTraceEnabled()){
            logger.trace("Evaluating for BT Outliers");
        }
        // Exits early, before any registry lookup, when every session slot is already taken.
        if (diagnosticSessionHolder.isConcurrentDiagnosticSessionMaxedOut()) {
            if(logger.isDebugEnabled()) {
                logger.debug("Maximum concurrent diagnostic session limit [" + getMaxConcurrentDiagnosticSessions() + "] reached. Will not trigger any new diagnostic session");
            }
            return;
        }
        // Taken once, so every report from this scan names the same start time.
        long evalStart = ClockUtils.getCurrentTime();
        Collection<Long> allBTs = btRegistry.getAllBusinessTransactionIDs();
        for (long btID : allBTs) {
            if(logger.isTraceEnabled()){
                logger.trace("checking for outlier volumes for BT [" + btID + "] at " + ClockUtilsHelper.getDateFromLong(evalStart));
            }
            // Rechecked for each transaction because a session started earlier in this loop can
            // fill the last slot; once the slots are full, the loop breaks instead of moving to
            // the next transaction.
            if (!diagnosticSessionHolder.isConcurrentDiagnosticSessionMaxedOut()) {
                AgentBusinessTransaction agentBT = btRegistry.getBusinessTransactionForID(btID);
                BTPerformanceDataHolder performanceDataHolder = agentBT.getPerformanceDataHolder();
                SnapshotCollectionConfig config = slaFailureSnapshotConfig.get(btID);
                if (config != null) {
                    // Read once and reused as the denominator for both the slow and the error
                    // percentage.
                    long totalRequests = performanceDataHolder.getTotalCallsForLastMinute();
                    if(logger.isTraceEnabled()){
                        logger.trace("total calls for last minute for BT [" + btID + "]  - " + totalRequests);
                    }
                    // The load, threshold, active-session and quiet-time checks all happen before
                    // any percentage is computed.
                    if (!doEvaluate(btID, performanceDataHolder))
                        continue;
                    boolean slowSessionStarted = false;
                    String slowReqReport = isTooManySlowRequests(btID, totalRequests, performanceDataHolder,
                            config.getSlowVolumePercentageThreshold(), evalStart);
                    if (slowReqReport != null) {
                        startSlowReqDiagnosticSession(btID, slowReqReport, agentBT, config);
                        slowSessionStarted = true;
                    }
                    // The error check runs only when no slow session was started, so a transaction
                    // that is both slow and failing gets only a slow session in this run.
                    if (!slowSessionStarted) {
                        String errorReqReport = isTooManyErrors(btID, totalRequests, performanceDataHolder,
                                config.getErrorVolumePercentageThrehold(), evalStart);
                        if (errorReqReport != null) {
                            startErrorReqDiagnoticSession(btID, errorReqReport, agentBT, config);
                        }
                    }
                }
            }
            else {
                if(logger.isDebugEnabled()) {
                    logger.debug("Maximum concurrent diagnostic session limit [" + getMaxConcurrentDiagnosticSessions() + "] reached. Will not trigger any new diagnostic session");
                }
                break;
            }
        }
    }

    /**
     * Returns a report string when the slow share of last-minute calls exceeds the threshold
     * percentage. It returns null when it does not, when there were no calls, or when the
     * threshold is 0.
     */
    private String isTooManySlowRequests(long btID, long totalRequests, BTPerformanceDataHolder perfDataHolder,
                                         int automaticSlowVolumePercentageThreshold,
                                         long currentTime) {
        // Zero calls would mean dividing by zero, and a zero threshold turns the check off.
        if (totalRequests == 0 || automaticSlowVolumePercentageThreshold == 0) {
            if(logger.isTraceEnabled()){
                logger.trace("Not evaluating outliers ,Total Requests [" + totalRequests + "]" +
                        "   Percentage Threshold [" + automaticSlowVolumePercentageThreshold + "]");
            }
            return null;
        }
        // Slow, extremely slow and stalled calls all count as slow.
        long slowRequests = perfDataHolder.getSlowRequestsForLastMinute() + perfDataHolder.getExtremelySlowRequestsForLastMinute() + perfDataHolder.getTotalStallsForLastMinute();
        // A slow count above the total would mean more than 100 percent, so the check is
        // abandoned.
        if (slowRequests > totalRequests) {
            logger.warn("Not evaluating outliers ,Slow Requests [" + slowRequests + "]" +
                    "   Greater than total requests [" + totalRequests + "] !");
            return null;
        }
        // Example: 16 slow calls out of 100 gives 16.0, and with a threshold of 15, 16 > 15
        // triggers. The comparison truncates, so 15.9 becomes 15 and does not exceed 15.
        Float slowPercentage = (slowRequests / (float) totalRequests) * 100f;
        if(logger.isDebugEnabled()) {
            logger.debug("Checking on violation for BT [" + btID + "]");
            logger.debug("Total Requests [" + totalRequests + "] slow requests [" + slowRequests + "]" + "  Slow percentage [" + slowPercentage.intValue() + "] Slow volume percentage"
                    + " [" + automaticSlowVolumePercentageThreshold + "]");
        }
        if (slowPercentage.intValue() > automaticSlowVolumePercentageThreshold) {
            logger.info("BT ID [" + btID + "] had slower requests than acceptable in the last minute. Total Calls ["
                    + totalRequests + "] Slow Requests [" + slowRequests + "]");
            return slowPercentage.intValue() + "% (" + slowRequests + "/" + totalRequests + ") of requests were slow in the last minute starting " +
                    ClockUtilsHelper.getTimestampStringInCurrentTimeZone(currentTime) + " local time";
        }
        return null;
    }

    /**
     * Same shape as the slow check, with last-minute errors as the numerator; 7 errors in 40 calls
     * gives 17.5, truncated to 17, which exceeds a threshold of 15.
     */
    private String isTooManyErrors(long btID, long totalRequests, BTPerformanceDataHolder perfDataHolder,
                                   int automaticErrorVolumePercentageThreshold,
                                   long currentTime) {
        if (totalRequests == 0 || automaticErrorVolumePercentageThreshold == 0) {
            if(logger.isDebugEnabled()){
                logger.debug("Not evaluating outliers ,Total Requests [" + totalRequests + "]" +
                        "  Percentage Threshold [" + automaticErrorVolumePercentageThreshold + "]");
            }
            return null;
        }
        long failedRequests = perfDataHolder.getTotalErrorsForLastMinute();
        if (failedRequests > totalRequests) {
            if(logger.isDebugEnabled()){
                logger.warn("Not evaluating outliers ,Failed Requests [" + failedRequests + "]" +
                        "   Greater than total requests [" + totalRequests + "] !");
            }
            return null;
        }
        Float errorPercentage = (failedRequests / (float) totalRequests) * 100f;
        if(logger.isDebugEnabled()){
            logger.debug("Checking on violation for BT [" + btID + "]");
            logger.debug("Total Requests [" + totalRequests + "] failed requests [" + failedRequests + "]" + " error percentage   ["
                + errorPercentage + "] Error Volume Threshold                                                        [" + automaticErrorVolumePercentageThreshold
                        + "]");
        }
        if (errorPercentage.intValue() > automaticErrorVolumePercentageThreshold) {
            logger.info("BT ID [" + btID + "] had more errors than acceptable in the last minute. Total Calls ["
                    + totalRequests + "] Failed Requests [" + failedRequests + "]");
            return errorPercentage.intValue() + "% (" + failedRequests + "/" + totalRequests + ") "
                    + "of requests had errors in the last minute starting " + ClockUtilsHelper.getTimestampStringInCurrentTimeZone(currentTime) + " local time";
        }
        return null;
    }

    /**
     * True only when the transaction has a request threshold, at least the minimum load of calls
     * in the last minute, no active session and no quiet time. The checks run in that order and
     * stop at the first failure.
     */
    private boolean doEvaluate(long btID, BTPerformanceDataHolder performanceDataHolder) {
        if(logger.isTraceEnabled()){
            logger.trace("Checking on evaluate for BT [" + btID + "]");
        }
        if (performanceDataHolder.getRequestThreshold() == null) {
            if(logger.isDebugEnabled()){
                logger.debug("Not evaluating , Threshold null");
            }
            return false;
        }
        if (performanceDataHolder.getTotalCallsForLastMinute() < getMinLoadTriggerDiagSess()) {
            if(logger.isTraceEnabled()){
                logger.trace("Not evaluating,  total calls for min [" + performanceDataHolder.getTotalCallsForLastMinute() + "] Min load [" + getMinLoadTriggerDiagSess() + "]");
            }
            return false;
        }
        if (diagnosticSessionHolder.hasActiveSession(btID)) {
            if(logger.isDebugEnabled()) {
                logger.debug("Not evaluating , active diagnostic session");
            }
            return false;
        }
        if (diagnosticSessionHolder.isInQuietTime(btID)) {
            if(logger.isDebugEnabled()) {
                logger.debug("Not evaluating , is in quiet time");
            }
            return false;
        }
        return true;
    }

    /**
     * The event is sent before the session starts, and both carry the same newly generated session
     * ID.
     */
    private void startSlowReqDiagnosticSession(long btID, String slowReqReport, AgentBusinessTransaction agentBT, SnapshotCollectionConfig config) {
        String msg = "Starting Diagnostic Session after series of slow requests for a Business Transaction " + slowReqReport;
        logger.info("Starting Diagnostic session for slow requests for BT [" + btID + "]");
        long startTime = ClockUtils.getCurrentTime();
        String diagSessionId = createNewDiagnosticSessionId();
        SnapshotServiceHelper.sendSlowDiagSessionEvent(eventHandler, btID, config, msg, startTime, diagSessionId);
        diagnosticSessionHolder.startDiagnosticSession(SnapshotPolicy.SLOW_DIAGNOSTIC_SESSION, agentBT, slowReqReport, config, diagSessionId);
    }

    /**
     * Same steps as the slow variant, but with the error event and the error session policy.
     */
    private void startErrorReqDiagnoticSession(long btID, String errorReqReport, AgentBusinessTransaction agentBT,
                                               SnapshotCollectionConfig config) {
        String msg = "Starting Diagnostic Session after series of errors for a Business Transaction " + errorReqReport;
        long startTime = ClockUtils.getCurrentTime();
        String diagSessionId = createNewDiagnosticSessionId();
        SnapshotServiceHelper.sendErrorDiagSessionEvent(eventHandler, btID, config, msg, startTime, diagSessionId);
        logger.info("Starting Diagnostic session for erroneous requests for BT [" + btID + "]");
        diagnosticSessionHolder.startDiagnosticSession(SnapshotPolicy.ERROR_DIAGNOSTIC_SESSION, agentBT, errorReqReport, config, diagSessionId);
    }

    /**
     * A fresh random UUID for each session this class starts.
     */
    private String createNewDiagnosticSessionId() {
        return UUIDUtils.getRandomUUID();
    }

    /**
     * Null when the transaction has no active session.
     */
    public String getDiagnosticSessionId(long btId){
        DiagnosticRequestCaptureSession session = diagnosticSessionHolder.getActiveSession(btId);
        if (session != null){
            return session.getDiagnosticSessionId();
        }
        return null;
    }

    /**
     * The scheduled task body; it holds the policy so it can reach the private session holder and
     * evaluation method.
     */
    static class OutlierSessionEvaluator implements IAgentRunnable {
        private final DiagnosticSessionSnapshotPolicy policy;

        OutlierSessionEvaluator(DiagnosticSessionSnapshotPolicy policy) {
            this.policy = policy;
        }

        /**
         * The order matters: finished sessions and expired quiet times are cleared first, so the
         * outlier scan in the same run can use the freed slots and the transactions coming out of
         * quiet time.
         */
        public void run() {
            try {
                /*
                Evaluate any diagnostic sessions that may have ended
               */
                policy.diagnosticSessionHolder.evaluateActiveSessions();

                /*
                 * End quiet times of any BTs whose quiet time has expired
                 */
                policy.diagnosticSessionHolder.evaluateQuietTimes();
                /*
                 * All possible outlier BT we check to figure out if they exceed thresholds.
                 */
               policy.evaluateOutliersForBT();
            }
            catch (Throwable e) {
                // Any Throwable, including errors, is logged here so it does not escape run.
                logger.warn("Error evaluating outlier sessions", e);
            }
        }
    }
}
