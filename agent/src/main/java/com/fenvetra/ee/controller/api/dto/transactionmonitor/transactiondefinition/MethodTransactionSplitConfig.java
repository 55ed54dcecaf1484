/*
 * A plain mutable bean that describes how a transaction is split. It names a class and method, an
 * argument index and length, a return-value flag and a chain of getter names. equals(), hashCode()
 * and toString() cover all six fields, and the getter-name array is compared and printed by its
 * contents. The bean applies no checks, so every value is taken as given.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * Splits a servlet transaction by a call made while it runs: the value of a parameter (argumentIndex, cut to argumentLength characters when positive) or the return value of className.methodName, read through recursiveGetter.
 */
public class MethodTransactionSplitConfig implements SingularitySerializable {

    /**
     * Fixes the Java serialization form; changing it breaks reading previously serialized
     * instances.
     */
    private static final long serialVersionUID = 1L;

    private String className;
    private String methodName;
    private int argumentIndex;
    private int argumentLength;
    private boolean returnType;
    /**
     * Stored and returned by reference, not copied. If a caller changes the array after setting
     * it, this object's equality and hash code change as well.
     */
    private String[] recursiveGetter;

    public MethodTransactionSplitConfig() {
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

    public int getArgumentIndex() {
        return argumentIndex;
    }

    public void setArgumentIndex(int argumentIndex) {
        this.argumentIndex = argumentIndex;
    }

    public int getArgumentLength() {
        return argumentLength;
    }

    public void setArgumentLength(int argumentLength) {
        this.argumentLength = argumentLength;
    }

    public boolean isReturnType() {
        return returnType;
    }

    public void setReturnType(boolean returnType) {
        this.returnType = returnType;
    }

    public String[] getRecursiveGetter() {
        return recursiveGetter;
    }

    public void setRecursiveGetter(String[] recursiveGetter) {
        this.recursiveGetter = recursiveGetter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same runtime class, so an instance of a subclass is never equal to an
        // instance of this class.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        MethodTransactionSplitConfig that = (MethodTransactionSplitConfig) o;
        // Arrays.equals compares the getter names element by element, and two null arrays count as
        // equal.
        return java.util.Objects.equals(className, that.className)
                && java.util.Objects.equals(methodName, that.methodName)
                && argumentIndex == that.argumentIndex
                && argumentLength == that.argumentLength
                && returnType == that.returnType
                && java.util.Arrays.equals(recursiveGetter, that.recursiveGetter);
    }

    @Override
    public int hashCode() {
        // Uses the 17/31 accumulation scheme. Objects.hashCode boxes each primitive, so an int
        // adds its own value and a boolean adds 1231 for true or 1237 for false. A null array adds
        // 0 through Arrays.hashCode.
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(className);
        result = 31 * result + java.util.Objects.hashCode(methodName);
        result = 31 * result + java.util.Objects.hashCode(argumentIndex);
        result = 31 * result + java.util.Objects.hashCode(argumentLength);
        result = 31 * result + java.util.Objects.hashCode(returnType);
        result = 31 * result + java.util.Arrays.hashCode(recursiveGetter);
        return result;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the getter names as a bracketed list, or "null" when the array is
        // unset.
        return "MethodTransactionSplitConfig{" + "className=" + className + ", methodName=" + methodName + ", argumentIndex=" + argumentIndex + ", argumentLength=" + argumentLength + ", returnType=" + returnType + ", recursiveGetter=" + java.util.Arrays.toString(recursiveGetter) + "}";
    }
}
