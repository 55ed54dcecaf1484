/*
 * Groups a transaction's exit calls by type, target component and target backend. For each group
 * it keeps the call count, the error count, the summed elapsed milliseconds and whether every call
 * was synchronous. accumulate folds one call into its group through a reused probe key, so a call
 * to a known destination allocates nothing new. collectStats adds the HTTP and JMS time totals
 * into an ExitCallStats, spy writes the groups as a JSON array with spyElement writing one group,
 * and clear drops all groups. The map, the probe and the counters are plain fields with no
 * synchronization.
 */
package com.fenvetra.ee.service.analytics.collector;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IExitCall;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.service.analytics.collector.limiter.CharSequenceLengthLimiter;
import com.fenvetra.ee.service.analytics.collector.limiter.CharSequenceSizeLimiter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Accumulates a transaction's exit calls grouped by type and destination, and writes them as the
 * "exitCalls" array of the record:
 * <pre>
 * "exitCalls":[{"exitCallType":"HTTP","toComponentId":"12","toBackendId":"34","numberOfCalls":2,
 *               "numberOfErrors":0,"avgResponseTimeMillis":15,"isSynchronous":true}]
 * </pre>
 */
public class ExitCallSpy extends DynamicFieldSpy {

    static final String TYPE_HTTP = "HTTP";
    static final String TYPE_JMS = "JMS";

    final IADLogger logger;

    /** Key and value are the same object, so a lookup with the probe finds the stored metrics. */
    final Map<ExitCallMetrics, ExitCallMetrics> accumulatedData = new LinkedHashMap<ExitCallMetrics, ExitCallMetrics>();

    /** Reused for lookups, so an exit call to a known destination allocates nothing. */
    private final ExitCallMetrics probe = new ExitCallMetrics();

    public ExitCallSpy(IADLogger logger) {
        // Uses a CharSequenceLengthLimiter as the size limiter handed to the superclass.
        this(logger, new CharSequenceLengthLimiter());
    }

    public ExitCallSpy(IADLogger logger, CharSequenceSizeLimiter sizeLimiter) {
        super(sizeLimiter);
        this.logger = logger;
    }

    void accumulate(IExitCall exitCall) {
        if (exitCall == null) {
            return;
        }
        // Only the three key fields of the probe are set; its counters stay at zero because add is
        // never called on it.
        probe.set(exitCall.getAnalyticsExitCallType(), exitCall.getComponentID(), exitCall.getBackendCallID());
        ExitCallMetrics metrics = accumulatedData.get(probe);
        // The first call to a destination stores a new object instead of the probe, because the
        // probe is overwritten by the next call and a key changed inside a hash map can no longer
        // be found.
        if (metrics == null) {
            metrics = new ExitCallMetrics();
            metrics.set(probe.exitCallType, probe.toComponentId, probe.toBackendId);
            accumulatedData.put(metrics, metrics);
        }
        // Elapsed time becomes milliseconds and nanoseconds are truncated, so 15,900,000 ns count
        // as 15 ms.
        long elapsedMillis = exitCall.isTimeElapsedInNanos()
                ? TimeUnit.NANOSECONDS.toMillis(exitCall.getElapsedTime())
                : exitCall.getElapsedTime();
        // Any non-null error object marks the call as an error.
        metrics.add(elapsedMillis, exitCall.getErrorObject() != null, exitCall.isSynchronous());
        // The guard avoids building the message string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Accumulated exit call " + metrics);
        }
    }

    /**
     * Adds the time of HTTP and JMS calls to the stats; call before {@link #spy(StringBuilder)},
     * which empties the accumulated data.
     */
    void collectStats(ExitCallStats stats) {
        for (ExitCallMetrics metrics : accumulatedData.values()) {
            // The type match ignores case, so "http" also counts; a group of any other type adds
            // to neither total.
            if (TYPE_HTTP.equalsIgnoreCase(metrics.exitCallType)) {
                stats.addHttpTimeMilliseconds(metrics.totalTimeMillis);
            } else if (TYPE_JMS.equalsIgnoreCase(metrics.exitCallType)) {
                stats.addJmsTimeMilliseconds(metrics.totalTimeMillis);
            }
        }
    }

    void spy(StringBuilder sb) {
        // With no groups nothing is appended, not even the appendArrayElement output or an empty
        // array.
        if (accumulatedData.isEmpty()) {
            return;
        }
        appendArrayElement(sb);
        sb.append("\"exitCalls\":[");
        SpyHelper.iterateAccumulatedData(this, sb, accumulatedData);
        sb.append(']');
    }

    void spyElement(StringBuilder sb, int deep, ExitCallMetrics metrics) {
        // A comma precedes the element only for a positive deep, so an element written with deep 0
        // does not start with one.
        if (deep > 0) {
            sb.append(',');
        }
        sb.append("{\"exitCallType\":");
        appendSizeLimitedNullable(sb, metrics.exitCallType);
        sb.append(",\"toComponentId\":");
        appendSizeLimitedNullable(sb, metrics.toComponentId);
        sb.append(",\"toBackendId\":");
        appendSizeLimitedNullable(sb, metrics.toBackendId);
        sb.append(",\"numberOfCalls\":").append(metrics.numberOfCalls);
        sb.append(",\"numberOfErrors\":").append(metrics.numberOfErrors);
        // Integer division, so two calls totalling 31 ms report 15; the zero check keeps a group
        // without calls from dividing by zero.
        sb.append(",\"avgResponseTimeMillis\":").append(metrics.numberOfCalls == 0 ? 0 : metrics.totalTimeMillis / metrics.numberOfCalls);
        sb.append(",\"isSynchronous\":").append(metrics.synchronous);
        sb.append('}');
    }

    void clear() {
        accumulatedData.clear();
    }

    /**
     * The calls of one transaction to one destination: equal when type, component and backend are.
     */
    static final class ExitCallMetrics {
        String exitCallType;
        String toComponentId;
        String toBackendId;
        int numberOfCalls;
        int numberOfErrors;
        long totalTimeMillis;
        /** False as soon as one of the calls was asynchronous. */
        boolean synchronous = true;

        void set(String exitCallType, String toComponentId, String toBackendId) {
            this.exitCallType = exitCallType;
            this.toComponentId = toComponentId;
            this.toBackendId = toBackendId;
        }

        void add(long elapsedMillis, boolean error, boolean isSynchronous) {
            numberOfCalls++;
            totalTimeMillis += elapsedMillis;
            if (error) {
                numberOfErrors++;
            }
            synchronous &= isSynchronous;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ExitCallMetrics)) {
                return false;
            }
            ExitCallMetrics that = (ExitCallMetrics) o;
            // Equality and hashCode use only the three key fields, so add can change the counters
            // of a stored group without moving it in the map.
            return eq(exitCallType, that.exitCallType) && eq(toComponentId, that.toComponentId) && eq(toBackendId, that.toBackendId);
        }

        @Override
        public int hashCode() {
            // A null field hashes as 0, matching eq, where two nulls are equal.
            int result = exitCallType == null ? 0 : exitCallType.hashCode();
            result = 31 * result + (toComponentId == null ? 0 : toComponentId.hashCode());
            return 31 * result + (toBackendId == null ? 0 : toBackendId.hashCode());
        }

        private static boolean eq(String a, String b) {
            return a == null ? b == null : a.equals(b);
        }

        @Override
        public String toString() {
            return "ExitCallMetrics[type=" + exitCallType + ", toComponentId=" + toComponentId + ", toBackendId=" + toBackendId
                    + ", calls=" + numberOfCalls + ", errors=" + numberOfErrors + ", totalTimeMillis=" + totalTimeMillis + "]";
        }
    }
}
