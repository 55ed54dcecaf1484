/*
 * Keeps at most one capture session per business transaction ID, plus the time each BT entered
 * quiet time. startDiagnosticSession builds a session from a SnapshotCollectionConfig and stores
 * it. evaluateActiveSessions ends sessions that reached their total or their duration and moves
 * those BTs into quiet time. For all other sessions it clears the per-minute counters, so the gap
 * between its calls sets the length of the per-minute window. evaluateQuietTimes later drops BTs
 * whose quiet period has passed.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.sla.session;

import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallGraphFilteringConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.sla.SnapshotCollectionConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugSnapshotEvent;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

public class DiagnosticSessionHolder {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.DiagnosticSessionHolder");

    /**
     * Supplies the quiet-time length in minutes through getSlaQuietTime.
     */
    private final CallGraphFilteringConfig filteringConfig;

    /**
     * Keyed by BT ID. A put for a BT that already has a session replaces the earlier one.
     */
    private final ADConcurrentHashMap<Long, DiagnosticRequestCaptureSession> btDiagnosticSessions = new ADConcurrentHashMap<Long, DiagnosticRequestCaptureSession>();

    /**
     * Maps each BT ID to the time its quiet period began. The mere presence of a key means the BT
     * is in quiet time.
     */
    private final ADConcurrentHashMap<Long, ADLong> btQuietTimeStartTimes = new ADConcurrentHashMap<Long, ADLong>();

    private IAgentAtomicInteger maxConcurrentDiagSess = new AgentAtomicIntegerImpl(2);

    /**
     * Raised in addDiagnosticSession and lowered in removeDiagnosticSession.
     */
    private volatile int numberOfActiveDiagnosticSessions = 0;

    public DiagnosticSessionHolder(CallGraphFilteringConfig filteringConfig) {
        this.filteringConfig = filteringConfig;
    }

    public int getMaxConcurrentDiagSess() {
        return maxConcurrentDiagSess.get();
    }

    public void setMaxConcurrentDiagSess(int maxConcurrentDiagSess) {
        this.maxConcurrentDiagSess.set(maxConcurrentDiagSess);
    }

    /**
     * The comparison is strict: with the default maximum of 2, this reports true only once 3
     * sessions are counted.
     */
    public boolean isConcurrentDiagnosticSessionMaxedOut() {
        return (numberOfActiveDiagnosticSessions > getMaxConcurrentDiagSess());
    }

    public boolean hasActiveSession(long btID) {
        return btDiagnosticSessions.containsKey(btID);
    }

    public DiagnosticRequestCaptureSession getActiveSession(long btID) {
        return btDiagnosticSessions.get(btID);
    }

    public boolean isInQuietTime(long btID) {
        return btQuietTimeStartTimes.containsKey(btID);
    }

    /**
     * Starts a session for a BT for snapshot collection given total, duration, and max attempts per
     * min settings. Caches the session in btDiagnosticSessions
     *
     * @param policy
     * @param agentBT
     * @param collectionConfig
     */
    public void startDiagnosticSession(SnapshotPolicy policy, AgentBusinessTransaction agentBT, String summaryMessage, SnapshotCollectionConfig collectionConfig, String diagnosticSessionId) {

        // The outlier-only flag goes into the constructor, while the other limits are set right
        // below before the session is stored.
        DiagnosticRequestCaptureSession newCaptureSession = new DiagnosticRequestCaptureSession(policy, agentBT, collectionConfig.collectOutliersOnly(), diagnosticSessionId);

        //All the data is set in the Snapshot capture Session.
        //This is done so that the changes that may happen to the policy, and collectionConfig post this session begins will not affect this session.
        newCaptureSession.setMaxSessionDurationMillis(collectionConfig.getDurationInMins() * 60 * 1000);
        // The session's per-minute collection limit comes from the config's maxAttemptsPerMin.
        newCaptureSession.setPerMinuteCollectionLimit(collectionConfig.getMaxAttemptsPerMin());
        newCaptureSession.setPerMinuteMaxAttemptsForOutliers(collectionConfig.getMaxAttemptsPerMinForOutliers());
        newCaptureSession.setSnapshotPolicy(policy);
        newCaptureSession.setSummaryMessage(summaryMessage);
        newCaptureSession.setTotalCapturesNeeded(collectionConfig.getMaxCollections());
        newCaptureSession.setDiagnosticSessionId(diagnosticSessionId);
        // Storing the session comes last, so it only becomes visible once all its limits are set.
        addDiagnosticSession(agentBT, newCaptureSession);

    }

    /**
     * Registers the session and bumps the active count. A failure while building or sending the
     * debug event is logged and swallowed, so the session stays registered.
     */
    private void addDiagnosticSession(AgentBusinessTransaction agentBT, DiagnosticRequestCaptureSession newCaptureSession) {
        btDiagnosticSessions.put(agentBT.getId(), newCaptureSession);
        numberOfActiveDiagnosticSessions++;

        if (AgentDebugEventSender.hasSnapshotListeners) {
            try {
                AgentDebugSnapshotEvent diagSessionEvent = new AgentDebugSnapshotEvent("diagnostic_session_started");
                diagSessionEvent.setBusinessTransaction(agentBT.toDTO());
                diagSessionEvent.setDiagSessionGuid(newCaptureSession.getDiagnosticSessionId());
                AgentDebugEventSender.getInstance().onEvent(diagSessionEvent);
            } catch (Exception e) {
                logger.error(e.toString(), e);
            }
        }
    }

    /**
     * Traverses through the existing active sessions to evaluate and check whether they are eligible
     * to end.
     */
    public void evaluateActiveSessions() {

        // One timestamp serves every session in this pass, so all of them are judged against the
        // same moment.
        long currentTime = ClockUtils.getCurrentTime();
        ADIterator<Long> it = btDiagnosticSessions.keySetIterator();

        while (it.hasNext()) {
            long btID = it.next();
            DiagnosticRequestCaptureSession session = btDiagnosticSessions.get(btID);

            // The null guard covers a key that was listed by the iterator but removed from the map
            // before the get.
            if (session != null) {
                long duration = currentTime - session.getStartTime();

                // A session ends when either limit is met. For example, a total of 5 with 5
                // collected ends it, as does elapsed time reaching the session duration.
                if (session.getCurrentCollectionCount() >= session.getTotalCapturesNeeded() || duration >= session.getMaxSessionDurationMillis()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("removing BT [" + btID + "] from current snapshot collection bucket at " + ClockUtilsHelper.getDateFromLong(currentTime) + "]");
                    }

                    // now move to quiet sla times
                    removeDiagnosticSession(btID);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Going into quiet time for BT[" + btID + "] at [" + ClockUtilsHelper.getDateFromLong(currentTime) + "]");
                    }
                    // The quiet period starts at this pass's timestamp. isInQuietTime reports the
                    // BT from here until evaluateQuietTimes removes it.
                    btQuietTimeStartTimes.put(btID, new ADLong(currentTime));
                    if (logger.isDebugEnabled()) {
                        logger.debug("Put into quiet times...." + ClockUtilsHelper.getDateFromLong(currentTime) + "-" + btID);
                    }
                } else {
                    //We are limited on the collections per min here, so we would want to reset the number of collections per minute,
                    //so that user is allowed to collect more during the career of this session. Note this does NOT imply the total collection
                    //limit is also getting reset.
                    session.resetPerMinuteAttemptsCounter();
                }

            }
        }
    }

    /**
     * Removes the session, lowers the active count and, when debug listeners exist, reports how
     * many snapshots were captured against the number required.
     */
    private void removeDiagnosticSession(long btID) {
        DiagnosticRequestCaptureSession captureSession = btDiagnosticSessions.remove(btID);
        numberOfActiveDiagnosticSessions--;

        if (AgentDebugEventSender.hasSnapshotListeners) {
            try {
                AgentDebugSnapshotEvent diagSessionEvent = new AgentDebugSnapshotEvent("diagnostic_session_stopped");
                diagSessionEvent.setBusinessTransaction(captureSession.getBusinessTransaction().toDTO());
                diagSessionEvent.setDiagSessionGuid(captureSession.getDiagnosticSessionId());
                diagSessionEvent.setEventObject("captured "+captureSession.getCurrentCollectionCount()+ " of requied "+ captureSession.getTotalCapturesNeeded());
                AgentDebugEventSender.getInstance().onEvent(diagSessionEvent);
            } catch (Exception e) {
                logger.error(e.toString(), e);
            }
        }
    }

    /**
     * Ends the quiet time of every BT whose quiet period has elapsed.
     */
    public void evaluateQuietTimes() {

        // Removes every BT whose quiet period has run out.
        long currentTime = ClockUtils.getCurrentTime();
        ADIterator<Long> it = btQuietTimeStartTimes.keySetIterator();
        while (it.hasNext()) {
            long btID = it.next();

            long startTime = btQuietTimeStartTimes.get(btID).get();
            // The quiet time is converted from minutes to milliseconds: 30 minutes gives 1800000.
            // The test is strict, so a BT at exactly 1800000 stays quiet until a later pass.
            if (currentTime - startTime > filteringConfig.getSlaQuietTime() * 60 * 1000) {
                btQuietTimeStartTimes.remove(btID);
            }
        }
    }

    /**
     * Gives the same answer as hasActiveSession, but tests the looked-up value for null instead of
     * checking for the key.
     */
    public boolean isDiagnosticSessionEnabledForBT(long btID) {
        return btDiagnosticSessions.get(btID) != null;
    }
}
