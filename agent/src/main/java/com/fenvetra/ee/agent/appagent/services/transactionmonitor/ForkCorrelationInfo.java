/*
 * The business transaction can be set only through a constructor, while the header and the
 * snapshot exit call can be swapped through setters after creation, so one instance can be
 * refilled for the same transaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * Holds the data relevant to asynchronous correlation of a fork: the correlation header, the business transaction
 * and the snapshot exit call.
 */
public class ForkCorrelationInfo
{
    protected AgentBusinessTransaction businessTransaction;
    protected String correlationHeader;
    protected SnapshotExitCall snapExitCall;
    /**
     * Stays true for every constructor except the four-argument one, which overwrites it with its
     * last argument after the three-argument constructor has run.
     */
    protected boolean reportBTMetrics = true;

    public ForkCorrelationInfo(String correlationHeader, AgentBusinessTransaction transaction, SnapshotExitCall snapExitCall, boolean reportMetrics)
    {
        this(correlationHeader, transaction, snapExitCall);
        reportBTMetrics = reportMetrics;
    }

    public ForkCorrelationInfo(String correlationHeader, AgentBusinessTransaction transaction, SnapshotExitCall snapExitCall)
    {
        this.businessTransaction = transaction;
        this.correlationHeader = correlationHeader;
        this.snapExitCall = snapExitCall;
    }

    /**
     * Header-only form: the business transaction and snapshot exit call stay null, so callers of
     * their getters must handle null.
     */
    public ForkCorrelationInfo(String correlationHeader)
    {
        this.correlationHeader = correlationHeader;
    }

    public boolean isReportBTMetrics()
    {
        return this.reportBTMetrics;
    }

    public void setReportBTMetrics(boolean reportBTMetrics)
    {
        this.reportBTMetrics = reportBTMetrics;
    }

    public String getCorrelationHeader()
    {
        return correlationHeader;
    }

    public SnapshotExitCall getSnapshotExitCall()
    {
        return snapExitCall;
    }

    public AgentBusinessTransaction getBusinessTransaction()
    {
        return businessTransaction;
    }

    public void setCorrelationHeader(String correlationHeader)
    {
        this.correlationHeader = correlationHeader;
    }

    public void setSnapshotExitCall(SnapshotExitCall snapshotExitCall)
    {
        this.snapExitCall = snapshotExitCall;
    }
}
