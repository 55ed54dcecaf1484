package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * Class used by ResultSetTrackingCache, used to track various facts, including the
 * total time it takes to iterate over the resultset.
 */
public class ResultSetTrackingInfo {

    public ResultSetTrackingInfo() {
    }

    public boolean isCallSampleTaken() {
        return callSampleTaken;
    }

    public void setCallSampleTaken(boolean callSampleTaken) {
        this.callSampleTaken = callSampleTaken;
    }

    /**
     * Set after the first non-error sample so onNextEnd adds at most one timing sample.
     */
    private boolean callSampleTaken = false;
    // The base of the call
    private long base = 0;
    // For this resultset, how long did it take total to iterate
    private long iterationTime = 0;
    // Track the row count iterated through
    private int rows = 0;
    // The Sql Detail
    private String sqlDetail;
    // The component id to which this call was made
    private String toComponentID;

    public ResultSetTrackingInfo(String sqlDetail, String toComponentID) {
        this.sqlDetail = sqlDetail;
        this.toComponentID = toComponentID;
    }

    public ResultSetTrackingInfo(SnapshotExitCall snapshotExitCallPartOfCGCorrespondingToStmt) {
        this.snapshotExitCallPartOfCGCorrespondingToStmt = snapshotExitCallPartOfCGCorrespondingToStmt;
    }

    private SnapshotExitCall snapshotExitCallPartOfCGCorrespondingToStmt = null;
    private SnapshotExitCall snapshotExitCallPartOfCGCorrespondingToRS = null;

    /**
     * @return base
     */
    public long getBase() {
        return base;
    }

    /**
     * @param base base
     */
    public void setBase(long base) {
        this.base = base;
    }

    /**
     * @return iteration time
     */
    public long getIterationTime() {
        return iterationTime;
    }

    /**
     * @param iterationTime iterationTime
     */
    public void setIterationTime(long iterationTime) {
        this.iterationTime = iterationTime;
    }

    /**
     * Add elapsed to the iteration time ( iterationTime += elapsed )
     *
     * @param elapsed elapsed to add
     */
    public void addIterationTime(long elapsed) {
        iterationTime += elapsed;
    }

    /**
     * @return rows
     */
    public int getRows() {
        return rows;
    }

    /**
     * @param rows rows
     */
    public void setRows(int rows) {
        this.rows = rows;
    }

    /**
     * Adds one to the number of rows
     */
    public void incrementRows() {
        this.rows++;
    }

    /**
     * Returns the SQL detail -- this is found directly within snapshotExitCallPartOfCGCorrespondingToStmt if available
     * If snapshotExitCallPartOfCGCorrespondingToStmt is null then the sqlDetail field is used
     *
     * @return sqlDetail
     */
    public String getSqlDetail() {
        // The statement exit call, when set, takes priority over the sqlDetail field.
        if (null != snapshotExitCallPartOfCGCorrespondingToStmt)
            return snapshotExitCallPartOfCGCorrespondingToStmt.getDetailString();
        else
            return sqlDetail;
    }

    /**
     * @param sqlDetail sqlDetail
     */
    public void setSqlDetail(String sqlDetail) {
        this.sqlDetail = sqlDetail;
    }

    /**
     * Returns the tocomponent id - this is found directly within snapshotExitCallPartOfCGCorrespondingToStmt if available
     * If snapshotExitCallPartOfCGCorrespondingToStmt is null then the toComponentID field is used
     *
     * @return toComponentID
     */
    public String getToComponentID() {
        // Same priority as getSqlDetail: the statement exit call wins over the stored field.
        if (null != snapshotExitCallPartOfCGCorrespondingToStmt)
            return snapshotExitCallPartOfCGCorrespondingToStmt.getToComponentId();
        else
            return toComponentID;
    }

    /**
     * @param toComponentID toComponentID
     */
    public void setToComponentID(String toComponentID) {
        this.toComponentID = toComponentID;
    }

    public SnapshotExitCall getSnapshotExitCallPartOfCGCorrespondingToRS() {
        return snapshotExitCallPartOfCGCorrespondingToRS;
    }

    public void setSnapshotExitCallPartOfCGCorrespondingToRS(SnapshotExitCall snapshotExitCallPartOfCGCorrespondingToRS) {
        this.snapshotExitCallPartOfCGCorrespondingToRS = snapshotExitCallPartOfCGCorrespondingToRS;
    }

    public SnapshotExitCall getSnapshotExitCallPartOfCGCorrespondingToStmt() {
        return snapshotExitCallPartOfCGCorrespondingToStmt;
    }

    public void setSnapshotExitCallPartOfCGCorrespondingToStmt(SnapshotExitCall snapshotExitCallPartOfCGCorrespondingToStmt) {
        this.snapshotExitCallPartOfCGCorrespondingToStmt = snapshotExitCallPartOfCGCorrespondingToStmt;
    }

    //helps to overwrite an older cached ResultSetTrackingInfo with a newly initialized object
    public void recycle() {
        base = 0;
        toComponentID = null;
        rows = 0;
        iterationTime = 0;
        sqlDetail = null;
        callSampleTaken = false;
        snapshotExitCallPartOfCGCorrespondingToStmt = null;
        snapshotExitCallPartOfCGCorrespondingToRS = null;
    }
}
