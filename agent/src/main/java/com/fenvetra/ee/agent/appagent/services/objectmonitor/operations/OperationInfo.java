/*
 * Holds the state of one agent operation of a fixed OperationType: its ids, an optional time
 * window, the controller's AppAgentOperation, correlation GUIDs and progress markers such as the
 * last size and the done flag. Each of the three constructors fills a different subset of fields,
 * and any field a constructor skips keeps its Java default. The two-argument constructor is the
 * only one that sets justZipAndUploadLogs, and ThreadDumpOperationInfo builds on it. All state
 * beyond the final ids is changed through setters by the code that runs the operation.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;

public class OperationInfo extends OperationInfoConstants
{
    /**
     * The kinds of operation an instance can describe; the value is chosen at construction and
     * cannot change afterwards.
     */
    public static enum OperationType
    {
        DEEP_SIZE,
        OBJECT_CONTENT_SUMMARY,
        OBJECT_CONTENT_DUMP,
        UPLOAD_LOGS,
        THREAD_DUMP
    }

    private AppAgentOperation _operation;
    /**
     * Both this and durationInMillis stay 0 when the two-argument constructor is used.
     */
    private long startTime = 0;
    private long durationInMillis = 0;
    /**
     * Only the first constructor sets this; the other two leave it at 0.
     */
    private long addId;
    private final long operationId;
    private final OperationType type;

    /**
     * Stays -1 until setLastSize is called, so a negative value means no size has been recorded
     * yet.
     */
    private long lastSize = -1;
    /**
     * Volatile so that a setDone call on one thread is seen by another thread polling isDone, with
     * no lock.
     */
    private volatile boolean done = false;
    /**
     * This and previousLevel stay null until their setters run; this class only stores them and
     * never applies a level.
     */
    private String loggerName = null;
    private ADLevel previousLevel = null;

    private String actionGUID;
    private String eventGuid;
    private String rsdGuid;
    private String policyId;

    public boolean isJustZipAndUploadLogs() {
        return justZipAndUploadLogs;
    }

    /**
     * True only for instances built by the two-argument constructor; every other constructor
     * leaves it false.
     */
    private boolean justZipAndUploadLogs = false;

    public OperationInfo(long addId, long startTime, long durationInMillis, OperationType type, long operationId)
    {
        this.addId = addId;
        this.startTime = startTime;
        this.durationInMillis = durationInMillis;
        this.type = type;
        this.operationId = operationId;
    }

    public OperationInfo(OperationType type, long operationId)
    {
        this.type = type;
        this.operationId = operationId;
        this.justZipAndUploadLogs = true;
    }

    /**
     * The operation must not be null, because getActionGUID is called on it. Its action GUID is
     * copied only when non-null, so actionGUID otherwise stays null until setActionGUID is called,
     * and addId stays 0.
     */
    public OperationInfo(long startTime, long durationInMillis, OperationType type, long operationId, AppAgentOperation operation)
    {
        this.startTime = startTime;
        this.durationInMillis = durationInMillis;
        this.type = type;
        this.operationId = operationId;
        this._operation = operation;
        if (operation.getActionGUID() != null) this.actionGUID = operation.getActionGUID();
    }

    public String getActionGUID() {
        return actionGUID;
    }

    public void setActionGUID(String actionGUID) {
        this.actionGUID = actionGUID;
    }

    public String getEventGuid() {
        return eventGuid;
    }

    public void setEventGuid(String eventGuid) {
        this.eventGuid = eventGuid;
    }

    public String getRsdGuid() {
        return rsdGuid;
    }

    public void setRsdGuid(String rsdGuid) {
        this.rsdGuid = rsdGuid;
    }

    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    public ADLevel getPreviousLevel() {
        return previousLevel;
    }

    public void setPreviousLevel(ADLevel previousLevel) {
        this.previousLevel = previousLevel;
    }

    public AppAgentOperation getAppAgentOperation()
    {
        return _operation;
    }

    public long getStartTime()
    {
        return startTime;
    }
    public long getDurationInMillis() {
        return durationInMillis;
    }
    public long getAddId()
    {
        return addId;
    }
    public long getOperationId() {
        return operationId;
    }
    public OperationType getType() {
        return type;
    }

    public long getLastSize() {
        return lastSize;
    }

    public boolean isDone()
    {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setLastSize(long lastSize)
    {
        this.lastSize = lastSize;
    }

    @Override
    public String toString()
    {
        // Shows only the ids and the type; for example, the two-argument constructor with id 7 and
        // THREAD_DUMP gives "addId: 0 operationId: 7 operationType: THREAD_DUMP".
        StringBuilder sb = new StringBuilder();
        sb.append("addId: ").append(addId).append(" ");
        sb.append("operationId: ").append(operationId).append(" ").append("operationType: ").append(type);
        return sb.toString();
    }
}
