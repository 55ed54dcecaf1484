/*
 * Carries one transient operation exchanged with the controller: base event data plus the
 * operation id and name, session id and type, an async flag, parameters, results, an exception
 * message and two transient BT session ids. Every field is set through its setter after the
 * no-argument constructor. The getters marked as overrides fill the ITransientOperationInfo
 * contract, while the exception message and BT session ids have plain accessors only. toString
 * gives a short line for logs.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;

/**
 * A transient operation as exchanged with the controller: the controller sends the operations to
 * run (session, operation, parameters); the agent sends back the same fields with the results
 * (or the error), with the node id and time of the event they travel in.
 */
public class TransientEventData extends AgentEventData implements ITransientOperationInfo {

    private static final long serialVersionUID = 1L;

    private String opId;
    private String operation;
    private String sessionId;
    private String sessionType;
    /**
     * Read through shouldExecuteAsynchronously; false unless set.
     */
    private boolean executeAsynchronously;
    private String exceptionMessage;
    private String transientBTSessionId;
    private String transientBTSessionOperationId;
    /**
     * Parameters of the operation; the setter stores the array as given, without a copy, and it
     * stays null until set.
     */
    private ITransientOperationParameters[] nvpList;
    /**
     * Results of the operation; null until set, which toString reports as zero results.
     */
    private ITransientOperationResult[] data;

    public TransientEventData() {
    }

    @Override
    public String getOpId() {
        return opId;
    }

    public void setOpId(String opId) {
        this.opId = opId;
    }

    @Override
    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public String getSessionType() {
        return sessionType;
    }

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }

    @Override
    public boolean shouldExecuteAsynchronously() {
        return executeAsynchronously;
    }

    public void setExecuteAsynchronously(boolean executeAsynchronously) {
        this.executeAsynchronously = executeAsynchronously;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public String getTransientBTSessionId() {
        return transientBTSessionId;
    }

    public void setTransientBTSessionId(String transientBTSessionId) {
        this.transientBTSessionId = transientBTSessionId;
    }

    public String getTransientBTSessionOperationId() {
        return transientBTSessionOperationId;
    }

    public void setTransientBTSessionOperationId(String transientBTSessionOperationId) {
        this.transientBTSessionOperationId = transientBTSessionOperationId;
    }

    @Override
    public ITransientOperationParameters[] getNvpList() {
        return nvpList;
    }

    public void setNvpList(ITransientOperationParameters[] nvpList) {
        this.nvpList = nvpList;
    }

    @Override
    public ITransientOperationResult[] getData() {
        return data;
    }

    public void setData(ITransientOperationResult[] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // For example, op 7, operation dump, session thread/s1, no error and two results give
        // TransientEventData[op=7 dump, session=thread/s1, results=2]. The error part appears only
        // when an exception message is set.
        return "TransientEventData[op=" + opId + " " + operation + ", session=" + sessionType + "/" + sessionId
                + (exceptionMessage != null ? ", error=" + exceptionMessage : "")
                + ", results=" + (data == null ? 0 : data.length) + "]";
    }
}
