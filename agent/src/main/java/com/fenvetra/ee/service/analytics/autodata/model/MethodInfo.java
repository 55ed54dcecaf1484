package com.fenvetra.ee.service.analytics.autodata.model;

/**
 * A method as a stack trace names it: class and method name, without parameter types, so all
 * overloads of the name share one MethodInfo. Used as a map key.
 */
public final class MethodInfo {

    private final String className;
    private final String methodName;

    public MethodInfo(String className, String methodName) {
        this.className = className;
        this.methodName = methodName;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MethodInfo)) {
            return false;
        }
        MethodInfo that = (MethodInfo) o;
        return (className == null ? that.className == null : className.equals(that.className))
                && (methodName == null ? that.methodName == null : methodName.equals(that.methodName));
    }

    @Override
    public int hashCode() {
        int result = className == null ? 0 : className.hashCode();
        return 31 * result + (methodName == null ? 0 : methodName.hashCode());
    }

    @Override
    public String toString() {
        return className + "." + methodName;
    }
}
