package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Central place to track ResultSets - ResultSet management interception point calls from here
 */
public class ResultSetTracker {

    /**
     * Single shared tracker; all per-thread state lives in tlCache, so the static entry points are
     * thread-confined except for the disabled flag.
     */
    private static final ResultSetTracker instance = new ResultSetTracker();

    private static final NameValuePair[] props =  new NameValuePair[] { new NameValuePair("Query Type", "Result Fetch") };

    private final ClearableThreadLocal<ResultSetTrackingCache> tlCache = new ClearableThreadLocal<ResultSetTrackingCache>();

    /**
     * Only the two track methods check this flag; close, next and error hooks still act on result
     * sets tracked before it was set.
     */
    public static boolean disabled = false;

    /**
     * A thread with no cache has tracked nothing, so the close is ignored rather than creating a
     * cache.
     */
    public static void onResultSetClose(Object resultset, boolean errorOccurred) {
        ResultSetTrackingCache cache = instance.tlCache.get();
        if (null != cache) {
            cache.onResultSetClose(resultset, errorOccurred);
        }
    }

    /**
     * Track the mapping between this result set to the sql detail and the
     * db name.
     *
     * @param resultset        Object representing the result set
     * @param sqlDetail        The SQL detail
     * @param toComponentID    The ID of the db
     */
    public static void trackResultSetWithSql(Object resultset, String sqlDetail, String toComponentID) {
        if (disabled) {
            return;
        }

        // The cache is created lazily on the first track call per thread; the other entry points
        // never create one.
        ResultSetTrackingCache cache = instance.tlCache.get();
        if (null == cache) {
            cache = new ResultSetTrackingCache();
            instance.tlCache.set(cache);
        }
        cache.trackResultSetWithSql(resultset, sqlDetail, toComponentID);
    }

    /**
     * Track the mapping between this result set to the Snapshot Exit Call that is part
     * of the Call Graph corresponding to the stmt
     *
     * @param resultset        Object representing the result set
     * @param snapshotExitCall The Snapshot Exit Call of the stmt
     */
    public static void trackResultSetWithSECPartOfCGCorrespondingToStmt(Object resultset, SnapshotExitCall snapshotExitCall) {
        if (disabled) {
            return;
        }

        ResultSetTrackingCache cache = instance.tlCache.get();
        if (null == cache) {
            cache = new ResultSetTrackingCache();
            instance.tlCache.set(cache);
        }
        cache.trackResultSetWithSECPartOfCGCorrespondingToStmt(resultset, snapshotExitCall);
    }

    /**
     * Call this on the beginning to the rs.next()
     *
     * @param resultset Object representing the result set
     */
    public static void onNextBegin(Object resultset) {
        // Untracked result sets, including those refused once the per-thread limit is reached, get
        // no timing.
        ResultSetTrackingCache cache = instance.tlCache.get();
        if (null != cache) {
            ResultSetTrackingInfo trackingInfo = cache.getTrackingInfo(resultset);
            if (trackingInfo != null) {
                trackingInfo.setBase(ClockUtils.getCurrentTime());
            }
        }
    }

    /**
     * Reports the throwable to the error monitor and records a sample exit call for the failed
     * next, timed from the base set by onNextBegin.
     */
    public static void handleError(Object resultset, String clsName, String methodName, Object throwable) {

        ResultSetTrackingCache cache = instance.tlCache.get();
        if (cache != null) {
            ResultSetTrackingInfo trackingInfo = cache.getTrackingInfo(resultset);

            if (null != trackingInfo) {
                // create an error
                StringBuilder sb = new StringBuilder();
                sb.append("Error while iterating resultset for [").append(trackingInfo.getSqlDetail()).append("]");
                IErrorObject errorObject = ErrorObjectFactory.getErrorObject(throwable, sb.toString());
                TransactionMonitoringService.getTransactionMonitor().getErrorMonitor().reportError(errorObject);

                // Elapsed is the difference of two clock readings narrowed to int; if onNextBegin
                // never ran, base is 0 and the value is the raw clock reading truncated.
                int elapsed = (int) (ClockUtils.getCurrentTime() - trackingInfo.getBase());

                // The error object is not passed on here, so this exit call carries no error count
                // or details.
                createSnapshotExitCallForResultSetNext(clsName, methodName, trackingInfo, elapsed, null);
            }
        }
    }



    /**
     * Call this on the end of the rs.next()
     *
     * @param resultset Object representing the result set
     * @param clsName Class Name of the ResultSet
     * @param methodName Name of the method called on the ResultSet
     */
    public static void onNextEnd(Object resultset, String clsName, String methodName) {
        ResultSetTrackingCache cache = instance.tlCache.get();
        if (cache != null) {
            ResultSetTrackingInfo trackingInfo = cache.getTrackingInfo(resultset);
            if (trackingInfo != null) {

                // Per-call time, e.g. base 1000 and now 1012 gives 12 ms, added to the running
                // total with one more row.
                int elapsed = (int) (ClockUtils.getCurrentTime() - trackingInfo.getBase());
                trackingInfo.addIterationTime(elapsed);
                trackingInfo.incrementRows();

                // The threshold is compared against the cumulative iteration time, not this single
                // call, so a sample appears once the total crosses it; callSampleTaken keeps it to
                // one per result set.
                if (!trackingInfo.isCallSampleTaken() && trackingInfo.getIterationTime() > TransactionMonitoringService.getTransactionMonitor().getSnapshotService().getAppropriateMinDurationForJDBCCallSample()) {
                    //we add the SEC of call only for iteration time that is > the appropriate jdbc min
                    createSnapshotExitCallForResultSetNext(clsName, methodName, trackingInfo, elapsed, null);
                }
            }
        }
    }

    /**
     * Builds a snapshot exit call for result set iteration and adds it inline to the current
     * snapshot; does nothing without a transaction, with snapshots disabled or the exit call limit
     * reached.
     */
    private static void createSnapshotExitCallForResultSetNext(String clsName, String methodName, ResultSetTrackingInfo trackingInfo, int elapsed, IErrorObject errorObject) {

        ICurrentTransactionContext ctc = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
        if (ctc != null && ctc.isSnapshotEnabled() && !ctc.isExitCallLimitReached()) {
            Snapshot snapshot = ctc.getSnapshot();
            if (null != snapshot) {

                StringBuilder sb = new StringBuilder();
                SnapshotExitCall snapshotExitCall = new SnapshotExitCall();

                if (errorObject != null) {
                    snapshotExitCall.setErrorCount(1);
                    snapshotExitCall.setErrorDetails(errorObject.getEventSummary());
                }

                sb.append(clsName).append(".").append(methodName);
                snapshotExitCall.setCallingMethod(sb.toString());
                snapshotExitCall.setTimeTakenInMillis(elapsed);
                NameValuePair nameValuePair = new NameValuePair("Start Time", Long.toString(trackingInfo.getBase()));
                snapshotExitCall.addProperties(nameValuePair);

                // The sequence counter is "seq|counter" when a correlated sequence string exists,
                // e.g. "3|2", otherwise just the counter.
                String seqString = ctc.getCorrelatedSequenceString();
                int exitCallCounter = ctc.getCorrelatedExitCallCounter();
                if (seqString != null) {
                    StringOperations.setLength(sb, 0);
                    sb.append(seqString).append("|").append(exitCallCounter);
                    snapshotExitCall.setSnapshotSequenceCounter(sb.toString());
                } else {
                    snapshotExitCall.setSnapshotSequenceCounter(String.valueOf(exitCallCounter));
                }

                // java.sql.ResultSet is handled here, make it part of the exit call
                snapshotExitCall.setToComponentId(trackingInfo.getToComponentID());
                snapshotExitCall.setType(TransactionExitPointType.JDBC);
                snapshotExitCall.setExitPointName("JDBC ResultSet Iteration");
                // Replaces the whole property array, so the "Start Time" pair added above is
                // dropped.
                snapshotExitCall.setProperties(props);
                snapshotExitCall.setDetailString(trackingInfo.getSqlDetail());
                snapshotExitCall.addResultSetIterationTime(trackingInfo.getIterationTime());
                snapshotExitCall.addResultSetRowsCount(trackingInfo.getRows());

                // Keep the exit call only if the snapshot accepted it, so close can later update
                // its row count and time.
                if (snapshot.collectInlineSample(snapshotExitCall)) {
                    trackingInfo.setSnapshotExitCallPartOfCGCorrespondingToRS(snapshotExitCall);
                }

                if (errorObject != null) {
                    snapshotExitCall.setErrorCount(1);
                    snapshotExitCall.setErrorDetails(errorObject.getEventSummary().toString());
                } else {
                    // Only a non-error sample marks the call sample taken; error samples do not
                    // stop a later timing sample.
                    trackingInfo.setCallSampleTaken(true);
                }

            }
        }
    }

    /**
     * Clear out the cache of the current thread.
     */
    public static void clearCacheForCurrentThread() {
        // Drops this thread's cache; any tracking info still in it is not returned to the pool.
        instance.tlCache.set(null);
    }

    /**
     * Clears every thread's cache; a reflection failure is ignored and the caches stay as they
     * were.
     */
    public static void clearCacheForAllThreads() {
        try {
            instance.tlCache.unsafeClear();
        }
        catch (ReflectionException e) {
        }
    }
}
