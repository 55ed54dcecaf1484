package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendCallHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.ResultSetTrackingInfoPool;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Map;

/**
 * The cache to interact with JDBC resultsets
 */
public class ResultSetTrackingCache {

    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.ResultSetTrackingCache");

    private ResultSetTrackingInfoPool pool = new ResultSetTrackingInfoPool();

    /**
     * Caps tracked result sets per thread; further ones are silently not tracked.
     */
    public static int MAX_RESULTSETS_TO_TRACK = 10;

    /**
     * Identity map so result sets are matched by reference, not by their equals or hashCode.
     */
    private Map<Object, ResultSetTrackingInfo> rs2TrackingInfo;
    {
        rs2TrackingInfo =  ResultSetTrackingCacheHelper.createIdentityHashMap();
    }

    /**
     * Start tracking the result set
     * @param resultset        Object representing the result set
     * @param sqlDetail The SQL representing the query
     * @param toComponentID    The ID of the db
     */
    public void trackResultSetWithSql(Object resultset, String sqlDetail, String toComponentID) {

        // Re-tracking an already tracked result set at the limit is refused; below it, the old
        // info is replaced without being returned to the pool.
        if (rs2TrackingInfo.size() < MAX_RESULTSETS_TO_TRACK) {
            ResultSetTrackingInfo trackingInfo = pool.checkoutResultSetTrackingInfo();
            trackingInfo.setSqlDetail(sqlDetail);
            trackingInfo.setToComponentID(toComponentID);
            rs2TrackingInfo.put(resultset, trackingInfo);
        }
    }

    /**
     * Used when the statement's exit call is known; SQL and component then come from that exit
     * call via the tracking info getters.
     */
    public void trackResultSetWithSECPartOfCGCorrespondingToStmt(Object resultset, SnapshotExitCall snapshotExitCall) {

        if (rs2TrackingInfo.size() < MAX_RESULTSETS_TO_TRACK) {
            ResultSetTrackingInfo trackingInfo = pool.checkoutResultSetTrackingInfo();
            trackingInfo.setSnapshotExitCallPartOfCGCorrespondingToStmt(snapshotExitCall);
            rs2TrackingInfo.put(resultset, trackingInfo);
        }
    }

    public ResultSetTrackingInfo getTrackingInfo(Object resultset) {
        return rs2TrackingInfo.get(resultset);
    }

    /**
     * Removing first makes a second close of the same result set a no-op.
     */
    public void onResultSetClose(Object resultset, boolean reportErrorMetric) {
        ResultSetTrackingInfo trackingInfo = rs2TrackingInfo.remove(resultset);
        if (trackingInfo != null) {

            //correlate time and error metric with the corresponding JDBC Exit call metric
            reportTimeAndErrorMetricAsPartOfJDBCExitCallMetrics(trackingInfo, reportErrorMetric);

            //correlate stats with call graph
            SnapshotExitCall snapshotExitCall = trackingInfo.getSnapshotExitCallPartOfCGCorrespondingToStmt();
            if (null != snapshotExitCall) {
                reportStatsAsNVPairProperties(trackingInfo, snapshotExitCall);
            }

            snapshotExitCall = trackingInfo.getSnapshotExitCallPartOfCGCorrespondingToRS();
            if (null != snapshotExitCall) {
                snapshotExitCall.setCount(trackingInfo.getRows());
                // The result set's own sample exit call is overwritten with final totals,
                // replacing the per-call elapsed it was created with.
                snapshotExitCall.setTimeTakenInMillis((int) trackingInfo.getIterationTime());
            }

            // Returned to the pool last, after all reads, since the pool may hand it out again.
            pool.checkinResultSetTrackingInfo(trackingInfo);
        }
    }

    /**
     * Reports the iteration time and the error flag of the result set to the
     * BackendCallHandler as part of the JDBC backend call metrics.
     * @param trackingInfo  The tracking info of the closed result set
     * @param errorOccurred Whether an error occurred
     */
    private void reportTimeAndErrorMetricAsPartOfJDBCExitCallMetrics(ResultSetTrackingInfo trackingInfo, boolean errorOccurred) {

        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        BackendCallHandler backendCallHandler = txMonitor.getBackendCallHandler();

        ICurrentTransactionContext ctc = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
        // Without a current transaction nothing is reported, though the info is still released by
        // the caller.
        if (ctc != null)
            backendCallHandler.endBackendInvocation(ctc.getTransaction(), (int) trackingInfo.getIterationTime(),
                    trackingInfo.getToComponentID(), TransactionExitPointType.JDBC, ctc.getCallerComponentList(), errorOccurred, true, null);
    }


    /**
     * Report the stats accumulated as properties within SnapshotExitCall - that's how we correlate
     * resultset stats with the call graph
     * @param trackingInfo     The tracking info of the closed result set
     * @param snapshotExitCall The Snapshot Exit Call of the stmt
     */
    private void reportStatsAsNVPairProperties(ResultSetTrackingInfo trackingInfo, SnapshotExitCall snapshotExitCall) {
        StringBuilder sb  = new StringBuilder();
        sb.append("Count=").append(trackingInfo.getRows()).append(" ");
        sb.append("Iteration Time=").append(trackingInfo.getIterationTime()).append(" ms");

        // Rebuilt through a map so an existing "ResultSet" entry is replaced, e.g. "Count=5
        // Iteration Time=40 ms".
        Map<String, String> props = NameValuePair.convertNameValuePairsToMap(snapshotExitCall.getProperties()) ;
        props.put("ResultSet", sb.toString());
        snapshotExitCall.setProperties(NameValuePair.convertMap(props));
    }

    /**
     * Logs the SQL of the result sets that are still tracked, i.e. weren't closed
     */
    public void logAnyResultSetsNotClosed() {
        // Logs only when a transaction is current; output lists the SQL of each result set still
        // in the map.
        if (rs2TrackingInfo.size() > 0) {
            StringBuilder sb = new StringBuilder();
            ICurrentTransactionContext ctc = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
            if (ctc != null) {
                sb.append("Following JDBC ResultSets for BT[").append(ctc.getTransaction().getId()).append("] and SQL weren't closed [");

                for (ResultSetTrackingInfo trackingInfo : rs2TrackingInfo.values()) {
                    sb.append("Sql [").append(trackingInfo.getSqlDetail()).append("], ");
                }
                logger.info(sb.toString());
            }
        }
    }
}
