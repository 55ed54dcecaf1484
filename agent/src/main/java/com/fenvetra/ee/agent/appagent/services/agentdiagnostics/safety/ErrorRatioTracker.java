package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;

/**
 * Keeps per-transformation counts of successes and failures, plus a breach flag, in arrays indexed
 * by transformation id. Array slots are created lazily.
 */
class ErrorRatioTracker extends ATracker {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.errorsafety.ErrorRatioTracker");

    /** Weight added to the success count when computing the error ratio */
    public static final short SUCCESS_WEIGHT = 50;

    /**
     * The arrays have limit + 1 slots, so ids run from 0 to 5000. These fields are set during
     * construction, which calls the overridable getTransformationLimit.
     */
    public final AgentAtomicBooleanImpl[] THRESHOLD_BREACHED = new AgentAtomicBooleanImpl[getTransformationLimit() + 1];
    public final AgentAtomicIntegerImpl[] SUCCESS_COUNTERS = new AgentAtomicIntegerImpl[getTransformationLimit() + 1];
    public final AgentAtomicIntegerImpl[] FAILURE_COUNTERS = new AgentAtomicIntegerImpl[getTransformationLimit() + 1];

    public static final int INVALID_COUNT = -1;
    /**
     * Negative, so it is always below the 0.5 threshold. An invalid id therefore never counts as
     * breaching.
     */
    public static final double INVALID_RATIO = -0.1;

    private static final double DEFAULT_ERROR_RATIO_THRESHOLD = 0.5;

    public short getTransformationLimit() {
        return 5000;
    }
    
    /**
     * Call to get the result of threshold test (ratio >= DEFAULT_ERROR_RATIO_THRESHOLD).  This method is the primary API for determining if an instrumentation error must be disabled.
     *
     * @param transformationId
     * @return the error ratio test result for transformationId compared to a global threshold
     */
    public boolean isRatioGreaterThanDefault(int transformationId) {
        double ratio = getRatio(transformationId);
        if (ADLevel.TRACE.compareTo(logger.getLevel()) > 0) {
            logger.trace("[transformationId, ratio]=[" + transformationId + "," + ratio + "]");
        }
        // Example: 30 failures and 10 successes give 30 / (10 + 50) = 0.5, which breaches. Because
        // of the weight, at least 25 failures are needed even with no successes.
        return ratio >= DEFAULT_ERROR_RATIO_THRESHOLD;
    }

    /**
     * @param transformationId
     * @return the error ratio for transformationId, or INVALID_RATIO for an invalid id
     */
    private double getRatio(int transformationId) {
        if (!isValidTransformationId(transformationId)) {
            return INVALID_RATIO;
        }

        int success = getSuccessCounter(transformationId).get();
        int failure = getFailureCounter(transformationId).get();
        // Weight the bias of successes in relation to failures
        double weightedFailure = failure;
        // Adding SUCCESS_WEIGHT keeps the divisor at least 50, so there is never a division by
        // zero, and a few early failures cannot trip the ratio on their own.
        double weightedSuccess = success + SUCCESS_WEIGHT;
        return weightedFailure / weightedSuccess;
    }

    /**
     * @param transformationId to lookup
     * @return true if the threshold was reported as breached for transformationId
     */
    public boolean isThresholdBreached(int transformationId) {
        if (!isValidTransformationId(transformationId)) {
            return false;
        }
        return getThresholdBreachedFlag(transformationId).get();
    }

    /**
     *
     * @return the number of successful invocations for transformationId
     */
    public int getSuccessCount(int transformationId) {
        if (!isValidTransformationId(transformationId)) {
            return INVALID_COUNT;
        }
        return getSuccessCounter(transformationId).get();
    }

    /**
     *
     * @param transformationId
     * @return the number of failed invocations for transformationId
     */
    public int getFailureCount(int transformationId) {
        if (!isValidTransformationId(transformationId)) {
            return INVALID_COUNT;
        }
        return getFailureCounter(transformationId).get();
    }

    /**
     * Called when threshold is exceeded to that the threshold flag may be set to true;
     *
     * @param transformationId
     */
    public void reportThresholdBreach(int transformationId) {
        if (!isValidTransformationId(transformationId)) {
            return;
        }
        getThresholdBreachedFlag(transformationId).set(true);
    }

    /**
     * Called to report successfully intercepted instrumentation points.
     *
     * @param transformationId
     */
    public void reportSuccess(int transformationId) {
        if (!isValidTransformationId(transformationId)) {
            return;
        }
        getSuccessCounter(transformationId).incrementAndGet();
    }

    /**
     * Called to report an error in an instrumentation point.
     *
     * @param transformationId
     */
    public void reportFailure(int transformationId) {
        if (!isValidTransformationId(transformationId)) {
            return;
        }
        getFailureCounter(transformationId).incrementAndGet();
    }

    /**
     *
     * @param transformationId
     * @return the AgentAtomicBoolean instance exists to report thresholds as breaching or not for transformationId
     */
    private AgentAtomicBooleanImpl getThresholdBreachedFlag(int transformationId) {
        // Double-checked creation under the array's monitor, so concurrent first calls for an id
        // share one counter object and no increments are lost.
        if (THRESHOLD_BREACHED[transformationId] == null) {
            synchronized (THRESHOLD_BREACHED) {
                if (THRESHOLD_BREACHED[transformationId] == null) {
                    THRESHOLD_BREACHED[transformationId] = new AgentAtomicBooleanImpl();
                }
            }
        }
        return THRESHOLD_BREACHED[transformationId];
    }

    /**
     *
     *
     * @param transformationId
     * @return the AgentAtomicInteger instance used to count the successful invocations for transformationId
     */
    private AgentAtomicIntegerImpl getSuccessCounter(int transformationId) {
        // Same lazy, locked creation as the breach flag, with the count starting at 0.
        if (SUCCESS_COUNTERS[transformationId] == null) {
            synchronized (SUCCESS_COUNTERS) {
                if (SUCCESS_COUNTERS[transformationId] == null) {
                    SUCCESS_COUNTERS[transformationId] = new AgentAtomicIntegerImpl(0);
                }
            }
        }
        return SUCCESS_COUNTERS[transformationId];
    }

    /**
     *
     * @param transformationId
     * @return the AgentAtomicInteger instance used to count the failed invocations for transformationId
     */
    private AgentAtomicIntegerImpl getFailureCounter(int transformationId) {
        if (FAILURE_COUNTERS[transformationId] == null) {
            synchronized (FAILURE_COUNTERS) {
                if (FAILURE_COUNTERS[transformationId] == null) {
                    FAILURE_COUNTERS[transformationId] = new AgentAtomicIntegerImpl(0);
                }
            }
        }

        return FAILURE_COUNTERS[transformationId];
    }

    /**
     * @see IBTDataLifecycleListener
     * {@inheritDoc}
     */
    @Override
    public void onTransactionMonitorHotDisable() {
        // Slots are set to null rather than reset, so counting starts again from 0 when each slot
        // is next accessed.
        init();
    }

    private void init() {
        for (int i = 0; i < getTransformationLimit(); ++i) {
            THRESHOLD_BREACHED[i] = null;
            SUCCESS_COUNTERS[i] = null;
            FAILURE_COUNTERS[i] = null;
        }
    }

    /**
     * @see IBTDataLifecycleListener
     * {@inheritDoc}
     */
    @Override
    public void onTransactionMonitorHotEnable() {
        // Do nothing
    }
}
