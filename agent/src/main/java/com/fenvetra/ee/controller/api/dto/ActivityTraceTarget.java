/*
 * Describes one trace target as a target type, an entity id, a class name, a method name and an
 * operation id, with equality and hashing over all five. Three constructors cover the cases: the
 * no-argument one keeps the defaults, the four-argument one fills everything but the method, and
 * the two-argument one picks the custom class-and-method type.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * What an activity trace watches: kind of access, the diagnostic data entity it reports to (-1 for none), the class and method to trace, and the operation that asked for it (-1 for none).
 */
public class ActivityTraceTarget implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private ActivityTraceTargetType targetType;
    /**
     * Field initializers run before every constructor body, so the no-argument and two-argument
     * constructors leave this at -1.
     */
    private long targetEntityID = -1;
    private String invokedClassName;
    private String methodToTrace;
    private long operationId = -1;

    public ActivityTraceTarget() {
    }

    /**
     * Leaves methodToTrace null, so a target built this way equals only targets whose method is
     * also null.
     */
    public ActivityTraceTarget(ActivityTraceTargetType targetType, long targetEntityID, String invokedClassName, long operationId) {
        this.targetType = targetType;
        this.targetEntityID = targetEntityID;
        this.invokedClassName = invokedClassName;
        this.operationId = operationId;
    }

    /** Traces a custom class and method (no diagnostic data entity, no operation). */
    public ActivityTraceTarget(String invokedClassName, String methodToTrace) {
        // The type is fixed here, but setTargetType can still change it afterwards.
        this.targetType = ActivityTraceTargetType.TRACE_CUSTOM_CLASS_NAME_METHOD;
        this.invokedClassName = invokedClassName;
        this.methodToTrace = methodToTrace;
    }

    public ActivityTraceTargetType getTargetType() {
        return targetType;
    }

    public void setTargetType(ActivityTraceTargetType targetType) {
        this.targetType = targetType;
    }

    public long getTargetEntityID() {
        return targetEntityID;
    }

    public void setTargetEntityID(long targetEntityID) {
        this.targetEntityID = targetEntityID;
    }

    public String getInvokedClassName() {
        return invokedClassName;
    }

    public void setInvokedClassName(String invokedClassName) {
        this.invokedClassName = invokedClassName;
    }

    public String getMethodToTrace() {
        return methodToTrace;
    }

    public void setMethodToTrace(String methodToTrace) {
        this.methodToTrace = methodToTrace;
    }

    public long getOperationId() {
        return operationId;
    }

    public void setOperationId(long operationId) {
        this.operationId = operationId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ActivityTraceTarget that = (ActivityTraceTarget) o;
        // targetType is an enum, so Objects.equals is an identity check here; both ids compare as
        // primitives.
        return java.util.Objects.equals(targetType, that.targetType)
                && targetEntityID == that.targetEntityID
                && java.util.Objects.equals(invokedClassName, that.invokedClassName)
                && java.util.Objects.equals(methodToTrace, that.methodToTrace)
                && operationId == that.operationId;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(targetType);
        // Long.hashCode XORs the upper and lower 32 bits; for the default -1 both halves are
        // 0xFFFFFFFF, so the contribution is 0.
        result = 31 * result + java.util.Objects.hashCode(targetEntityID);
        result = 31 * result + java.util.Objects.hashCode(invokedClassName);
        result = 31 * result + java.util.Objects.hashCode(methodToTrace);
        result = 31 * result + java.util.Objects.hashCode(operationId);
        return result;
    }

    @Override
    public String toString() {
        // Prints both ids as stored, so an unset id shows as -1.
        return "ActivityTraceTarget{" + "targetType=" + targetType + ", targetEntityID=" + targetEntityID + ", invokedClassName=" + invokedClassName + ", methodToTrace=" + methodToTrace + ", operationId=" + operationId + "}";
    }
}
