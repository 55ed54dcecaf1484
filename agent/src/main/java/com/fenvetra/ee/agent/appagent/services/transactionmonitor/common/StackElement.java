package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * One frame of a stack dump that is examined for possible entry points: the frame's class and
 * method, and the call type (servlet, EJB, ...) of its class once one has been identified; null
 * while none is known.
 */
public class StackElement {

    private final StackTraceElement element;
    private CallType callType;

    public StackElement(StackTraceElement element) {
        this.element = element;
    }

    public String getClassName() {
        return element.getClassName();
    }

    public String getMethodName() {
        return element.getMethodName();
    }

    public int getLineNumber() {
        return element.getLineNumber();
    }

    public StackTraceElement getStackTraceElement() {
        return element;
    }

    public CallType getCallType() {
        return callType;
    }

    /**
     * Passing null clears the type again, and toString then drops the bracketed part.
     */
    public void setCallType(CallType callType) {
        this.callType = callType;
    }

    @Override
    public String toString() {
        // Appends the call type in brackets only once one is set. A frame with no identified type
        // prints exactly like its StackTraceElement.
        return element + (callType != null ? " [" + callType + "]" : "");
    }
}
