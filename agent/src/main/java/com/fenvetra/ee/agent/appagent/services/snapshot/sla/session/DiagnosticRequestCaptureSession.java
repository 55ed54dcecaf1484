/*
 * Tracks one diagnostic collection window for a single business transaction and decides whether it
 * may take another snapshot. It counts collections over the whole session and within the current
 * minute, and in outlier-only mode it also counts outlier checks per minute. checkIfEligible
 * assumes a collection has already been counted, because a rejected non-outlier undoes one through
 * decrementCollections. DiagnosticSessionHolder fills in the limits right after construction and
 * clears the per-minute counters through resetPerMinuteAttemptsCounter.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.sla.session;

import com.fenvetra.ee.agent.appagent.services.snapshot.policy.ISnapshotEligibility;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

public class DiagnosticRequestCaptureSession implements ISnapshotEligibility {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.DiagnosticRequestCaptureSession");

    private SnapshotPolicy snapshotPolicy;

    private AgentBusinessTransaction agentBT;

    private long btID;

    private long startTime;

    private String summaryMessage;

    /**
     * Upper bound for currentCollectionCount over the life of the session. While it is still 0,
     * isSnapshotNeeded always answers false.
     */
    private int totalCapturesNeeded;

    /**
     * Held as an int number of milliseconds, so 30 minutes is stored as 1800000.
     */
    private int maxSessionDurationMillis;

    private int perMinuteCollectionLimit;

    /**
     * A value of 0 means outlier checks per minute are not capped.
     */
    private int perMinuteMaxAttemptsForOutliers;

    private boolean captureOutliersOnlyFlag;

    /**
     * Cleared by resetPerMinuteAttemptsCounter. It moves in step with currentCollectionCount
     * through addToCollections and decrementCollections.
     */
    private IAgentAtomicInteger collectionsLastMinute = new AgentAtomicIntegerImpl();

    /**
     * Never reset, so the total cap holds across minute resets.
     */
    private IAgentAtomicInteger currentCollectionCount = new AgentAtomicIntegerImpl();

    /**
     * Incremented on every outlier-only call to checkIfEligible, whether or not the request turns
     * out to be an outlier.
     */
    private IAgentAtomicInteger attemptsForOutliersLastMinute = new AgentAtomicIntegerImpl();

    private String diagnosticSessionId;

    public DiagnosticRequestCaptureSession(SnapshotPolicy snapshotPolicy, AgentBusinessTransaction agentBT, boolean outliersOnly, String diagnosticSessionId) {
        this.snapshotPolicy = snapshotPolicy;
        this.agentBT = agentBT;
        btID = agentBT.getId();
        captureOutliersOnlyFlag = outliersOnly;
        this.diagnosticSessionId = diagnosticSessionId;
        // Both isSnapshotNeeded and the holder's expiry check measure elapsed time from this
        // moment.
        startTime = ClockUtils.getCurrentTime();
    }

    public SnapshotPolicy getSnapshotPolicy() {
        return snapshotPolicy;
    }

    public void setSnapshotPolicy(SnapshotPolicy snapshotPolicy) {
        this.snapshotPolicy = snapshotPolicy;
    }

    public long getBtID() {
        return btID;
    }

    public void setBtID(long btID) {
        this.btID = btID;
    }

    public int getPerMinuteCollectionLimit() {
        return perMinuteCollectionLimit;
    }

    public void setPerMinuteCollectionLimit(int perMinuteCollectionLimit) {
        this.perMinuteCollectionLimit = perMinuteCollectionLimit;
    }

    public int getMaxSessionDurationMillis() {
        return maxSessionDurationMillis;
    }

    public void setMaxSessionDurationMillis(int maxSessionDurationMillis) {
        this.maxSessionDurationMillis = maxSessionDurationMillis;
    }

    public int getCollectionsLastMinute() {
        return collectionsLastMinute.get();
    }

    public int getCurrentCollectionCount() {
        return currentCollectionCount.get();
    }

    public int getTotalCapturesNeeded() {
        return totalCapturesNeeded;
    }

    public void setTotalCapturesNeeded(int totalCapturesNeeded) {
        this.totalCapturesNeeded = totalCapturesNeeded;
    }

    /**
     * Raises both counters together so the total and per-minute figures stay consistent.
     * decrementCollections reverses exactly this.
     */
    public void addToCollections() {
        currentCollectionCount.incrementAndGet();
        collectionsLastMinute.incrementAndGet();
    }

    public void decrementCollections() {
        currentCollectionCount.decrementAndGet();
        collectionsLastMinute.decrementAndGet();
    }

    public boolean captureOutliersOnly() {
        return captureOutliersOnlyFlag;
    }

    public void setCaptureOutliersOnlyFlag(boolean captureOutliersOnlyFlag) {
        this.captureOutliersOnlyFlag = captureOutliersOnlyFlag;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Clears only the per-minute counters. currentCollectionCount is kept, so the session total
     * still caps collections across minutes.
     */
    public void resetPerMinuteAttemptsCounter() {
        collectionsLastMinute.set(0);
        attemptsForOutliersLastMinute.set(0);
    }

    public int getPerMinuteMaxAttemptsForOutliers() {
        return perMinuteMaxAttemptsForOutliers;
    }

    public void setPerMinuteMaxAttemptsForOutliers(int perMinuteMaxAttemptsForOutliers) {
        this.perMinuteMaxAttemptsForOutliers = perMinuteMaxAttemptsForOutliers;
    }

    public int getAttemptsForOutliersLastMinute() {
        return attemptsForOutliersLastMinute.get();
    }

    /**
     * Applies four checks in order and refuses at the first limit reached: per-minute collections,
     * session total, outlier attempts, then elapsed time. For example, with a per-minute limit of
     * 2 and two collections already this minute, it returns false without looking at the others.
     */
    public boolean isSnapshotNeeded() {

        if (collectionsLastMinute.get() >= perMinuteCollectionLimit) {
            if (logger.isDebugEnabled()) {
                logger.debug("Not valid Collections last min exceeded -" + collectionsLastMinute + "-" + perMinuteCollectionLimit);
            }
            return false;
        }

        if (currentCollectionCount.get() >= totalCapturesNeeded) {
            if (logger.isDebugEnabled()) {
                logger.debug("Not valid Total Count exceeded -" + currentCollectionCount.get() + "-" + totalCapturesNeeded);
            }
            return false;
        }

        // The outlier-attempt cap applies only in outlier-only mode and only when the cap is
        // nonzero.
        if (captureOutliersOnlyFlag && (perMinuteMaxAttemptsForOutliers != 0)) {
            if (attemptsForOutliersLastMinute.get() >= perMinuteMaxAttemptsForOutliers) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Not valid Max outlier attempts exceeded -" + attemptsForOutliersLastMinute.get() + "-" + perMinuteMaxAttemptsForOutliers);
                }
                return false;
            }
        }

        // Expiry is inclusive: with start 1000, a duration of 60000 and now 61000, elapsed is
        // 60000 >= 60000, so the session is treated as expired.
        if ((ClockUtils.getCurrentTime() - startTime) >= maxSessionDurationMillis) {
            if(logger.isDebugEnabled()) {
                logger.debug("Not valid session expired-" + ClockUtilsHelper.getDateFromLong(startTime) + "-session duration" + maxSessionDurationMillis+ "-now" +
                    ClockUtilsHelper.getDateFromLong(ClockUtils.getCurrentTime()));
            }
            return false;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Session is Valid last min collection-" + collectionsLastMinute + "-current-" + currentCollectionCount + "-" + perMinuteMaxAttemptsForOutliers);
        }
        return true;
    }

    public String getSummaryMessage() {
        return summaryMessage;
    }

    public void setSummaryMessage(String summaryMessage) {
        this.summaryMessage = summaryMessage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean checkIfEligible(int duration, boolean error) {
        // Outside outlier-only mode every request qualifies immediately, and no counter is
        // touched.
        if (captureOutliersOnlyFlag) {
            if (logger.isDebugEnabled()) {
                logger.debug("For BT ID" + btID + " validating outliers" + attemptsForOutliersLastMinute);
            }
            // The attempt is counted before the outlier test, so both hits and misses use up the
            // per-minute outlier cap.
            attemptsForOutliersLastMinute.incrementAndGet();
            if (isOutlier(duration, error)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("sending snapshot, is an outlier");
                }
                return true;
            }
        } else {
            return true;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("throwing away snapshot, not an outlier");
        }
        //the snapshot is thrown away, so take back the collection counted for it.
        decrementCollections();
        return false;
    }

    /**
     * Evaluates whether the transaction detection snapshot is outlier or not based on the threshold
     * Any snapshot which has errors and contributes to error volume percentage is always deemed as
     * outlier
     */
    private boolean isOutlier(int duration, boolean error) {
        // A request with an error counts as an outlier without consulting the duration threshold.
        if (error) {
            return true;
        }
        // Asks the global threshold calculator about this BT's duration. Any result other than
        // BELOW_THRESHOLD makes the request an outlier.
        ThresholdCompareResult result = TransactionMonitoringService.getTransactionMonitor().getThresholdCalculator().evaluateThreshold(agentBT, duration);
        if (result.getResult() != ThresholdCompareResult.Result.BELOW_THRESHOLD) {
            return true;
        }
        return false;
    }

    /**
     * Two sessions are equal when they have the same BT ID and the very same policy reference. The
     * policy is compared with !=, not equals. The business transaction, counters, limits and
     * session ID play no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DiagnosticRequestCaptureSession that = (DiagnosticRequestCaptureSession) o;

        if (btID != that.btID) {
            return false;
        }
        if (snapshotPolicy != that.snapshotPolicy) {
            return false;
        }

        return true;
    }

    public String getDiagnosticSessionId() {
        return diagnosticSessionId;
    }

    public void setDiagnosticSessionId(String diagnosticSessionId) {
        this.diagnosticSessionId = diagnosticSessionId;
    }

    public AgentBusinessTransaction getBusinessTransaction() {
        return agentBT;
    }

    @Override
    public int hashCode() {
        // hashCode uses the same fields as equals: the policy and the BT ID.
        int result = snapshotPolicy != null ? snapshotPolicy.hashCode() : 0;
        // Folds the 64-bit BT ID into 32 bits by XOR-ing its high and low halves. With btID 5 and
        // a null policy the hash is 31 * 0 + 5 = 5.
        result = 31 * result + (int) (btID ^ (btID >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Diagnostic Request Snapshot Session Type [" + snapshotPolicy + "] BT ID [" + btID + "]";
    }
}
