/*
 * Holds one method overload as class-name strings plus an analysis score. equals and hashCode
 * compare the parameter array by content through Arrays, so two instances built from different but
 * equal arrays act as one map key. toString prints the signature in readable form.
 */
package com.fenvetra.ee.service.analytics.autodata.model;

import java.util.Arrays;

/**
 * One overload of a method: class, name, parameter types and return type, as class names. Equality
 * covers those four only, so the score set after analysis does not change it as a map key.
 */
public final class MethodSignature {

    private final String className;
    private final String methodName;
    private final String[] parameterTypes;
    private final String returnValueType;
    /**
     * volatile, so a score written by one thread is seen by others calling getScore without
     * locking.
     */
    private volatile int score;

    public MethodSignature(String className, String methodName, String[] parameterTypes, String returnValueType) {
        this.className = className;
        this.methodName = methodName;
        // A null parameter list becomes an empty array, so equals, hashCode and toString never
        // dereference null. A no-arg method built with null or with new String[0] gives equal
        // signatures.
        this.parameterTypes = parameterTypes == null ? new String[0] : parameterTypes;
        this.returnValueType = returnValueType;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String[] getParameterTypes() {
        // Returns the internal array itself. Callers must not change its elements, because they
        // take part in equals and hashCode.
        return parameterTypes;
    }

    public String getReturnValueType() {
        return returnValueType;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MethodSignature)) {
            return false;
        }
        MethodSignature that = (MethodSignature) o;
        // Arrays.equals compares element by element in order, so (int,String) and (String,int) are
        // different signatures.
        return eq(className, that.className) && eq(methodName, that.methodName)
                && Arrays.equals(parameterTypes, that.parameterTypes) && eq(returnValueType, that.returnValueType);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int result = className == null ? 0 : className.hashCode();
        result = 31 * result + (methodName == null ? 0 : methodName.hashCode());
        // Arrays.hashCode agrees with Arrays.equals, so equal signatures land in the same hash
        // bucket. Null fields hash as 0.
        result = 31 * result + Arrays.hashCode(parameterTypes);
        return 31 * result + (returnValueType == null ? 0 : returnValueType.hashCode());
    }

    /**
     * For example "com.example.Shop.find(java.lang.String,int) : com.example.Item".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(className).append('.').append(methodName).append('(');
        // Commas go only between parameters, so a method without parameters prints as name().
        for (int i = 0; i < parameterTypes.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(parameterTypes[i]);
        }
        return sb.append(") : ").append(returnValueType).toString();
    }
}
