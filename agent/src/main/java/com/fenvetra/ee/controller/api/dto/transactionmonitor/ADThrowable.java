/*
 * Holds one reported throwable: its class name, its message, and its frames as ADStackTraceElement
 * values. Two throwables are equal when class, message and the full frame array match. hashCode
 * combines the same three values so that equal throwables hash alike.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * One throwable of a reported exception chain: its class and frames.
 */
public class ADThrowable implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String className;
    private String message;
    /**
     * Frames are kept in the order given, and the array is kept by reference. A null array differs
     * from an empty one in both equals and hashCode.
     */
    private ADStackTraceElement[] adStackTraceElements;

    public ADThrowable() {
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ADStackTraceElement[] getAdStackTraceElements() {
        return adStackTraceElements;
    }

    public void setAdStackTraceElements(ADStackTraceElement[] adStackTraceElements) {
        this.adStackTraceElements = adStackTraceElements;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ADThrowable that = (ADThrowable) o;
        // Frames must match in number and in order. A different line number in any one frame makes
        // the throwables unequal.
        return java.util.Objects.equals(className, that.className)
                && java.util.Objects.equals(message, that.message)
                && java.util.Arrays.equals(adStackTraceElements, that.adStackTraceElements);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(className);
        result = 31 * result + java.util.Objects.hashCode(message);
        // An empty frame array contributes 1 and a null one contributes 0, which keeps them apart
        // just as equals does.
        result = 31 * result + java.util.Arrays.hashCode(adStackTraceElements);
        return result;
    }

    @Override
    public String toString() {
        return "ADThrowable{" + "className=" + className + ", message=" + message + ", adStackTraceElements=" + java.util.Arrays.toString(adStackTraceElements) + "}";
    }
}
