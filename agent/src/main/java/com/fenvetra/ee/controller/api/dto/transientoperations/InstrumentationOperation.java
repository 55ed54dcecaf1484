/*
 * Controller request to change live instrumentation of one method, named by class name and method
 * name. The kind of change is given as a string, and a flag says whether to hold the thread there.
 * As a transient operation config, it is filled through the default constructor and the setters.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * Adds, removes or exits (operationType add, remove, exit) live instrumentation of a method; shouldPause holds the thread at the method.
 */
public class InstrumentationOperation extends ATransientOperationConfig {

    private static final long serialVersionUID = 1L;

    /**
     * This is a plain string, not an enum, and nothing here checks it against the allowed
     * operation kinds.
     */
    private String operationType;
    private String className;
    private String methodName;
    /**
     * Defaults to false when never set, so unless a request sets it the thread is not held.
     */
    private boolean shouldPause;

    public InstrumentationOperation() {
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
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

    public boolean isShouldPause() {
        return shouldPause;
    }

    public void setShouldPause(boolean shouldPause) {
        this.shouldPause = shouldPause;
    }

    @Override
    public String toString() {
        return "InstrumentationOperation{" + "operationType=" + operationType + ", className=" + className + ", methodName=" + methodName + ", shouldPause=" + shouldPause + "}";
    }
}
