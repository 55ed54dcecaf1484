/*
 * Holds one stack frame as four plain values: class, method, file and line. Frames are equal when
 * all four match. ADThrowable's equals compares its frame array element by element through this
 * method.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * One frame of a reported stack trace.
 */
public class ADStackTraceElement implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String className;
    private String methodName;
    private String fileName;
    /**
     * A primitive int, so an unset line reads as 0 rather than null.
     */
    private int lineNumber;

    public ADStackTraceElement() {
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ADStackTraceElement that = (ADStackTraceElement) o;
        // The string fields use Objects.equals, so null file names match each other. The line
        // number is compared last, with ==.
        return java.util.Objects.equals(className, that.className)
                && java.util.Objects.equals(methodName, that.methodName)
                && java.util.Objects.equals(fileName, that.fileName)
                && lineNumber == that.lineNumber;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(className);
        result = 31 * result + java.util.Objects.hashCode(methodName);
        result = 31 * result + java.util.Objects.hashCode(fileName);
        result = 31 * result + java.util.Objects.hashCode(lineNumber);
        return result;
    }

    @Override
    public String toString() {
        return "ADStackTraceElement{" + "className=" + className + ", methodName=" + methodName + ", fileName=" + fileName + ", lineNumber=" + lineNumber + "}";
    }
}
