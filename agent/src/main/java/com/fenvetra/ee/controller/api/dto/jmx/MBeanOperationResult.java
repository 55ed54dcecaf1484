/*
 * Reports how an MBean operation call or attribute change ended. It holds a flag for failure and
 * one message, which is the result text on success or the error text on failure.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;

/**
 * Outcome of an MBean operation or attribute change: whether it failed and the message (the result or the error).
 */
public class MBeanOperationResult implements ITransientOperationResult {

    private boolean error;
    private String message;

    public MBeanOperationResult() {
    }

    public MBeanOperationResult(boolean error, String message) {
        this.error = error;
        this.message = message;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        MBeanOperationResult that = (MBeanOperationResult) o;
        // Equal only when both the flag and the message match. A null message equals only another
        // null message.
        return error == that.error
                && java.util.Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Objects.hashCode boxes the flag, so true adds 1231 and false adds 1237. For example,
        // error=true with a null message gives (17*31+1231)*31 = 54498.
        result = 31 * result + java.util.Objects.hashCode(error);
        result = 31 * result + java.util.Objects.hashCode(message);
        return result;
    }

    @Override
    public String toString() {
        return "MBeanOperationResult{" + "error=" + error + ", message=" + message + "}";
    }
}
