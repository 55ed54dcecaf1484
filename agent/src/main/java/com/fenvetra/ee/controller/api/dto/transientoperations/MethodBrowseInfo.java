/*
 * Describes one method of a browsed class, as sent back inside a MethodBrowseOperationResult. It
 * holds the method's name, its parameter type names and count, its return type, one boolean per
 * modifier, and whether the method is instrumented and by which interceptor. Every value is a
 * plain field filled through setters after the no-argument constructor, so each flag starts false
 * and each string and array starts null. No setter cross-checks any other field.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * One method of a browsed class: name, parameters, return type and modifiers.
 */
public class MethodBrowseInfo implements ITransientOperationResult {

    private String name;
    /**
     * Stored apart from params, and nothing here keeps it equal to params.length. Code that walks
     * params therefore needs the array's own length, not this count.
     */
    private int paramLength;
    private String[] params;
    private String returnType;
    /**
     * The modifier flags are independent booleans. Nothing here stops more than one of private,
     * protected and public from being true, or stops an abstract method from also being marked
     * final or native.
     */
    private boolean abstractMethod;
    private boolean finalMethod;
    private boolean nativeMethod;
    private boolean staticMethod;
    private boolean synchronizedMethod;
    private boolean privateMethod;
    private boolean protectedMethod;
    private boolean publicMethod;

    public MethodBrowseInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getParamLength() {
        return paramLength;
    }

    public void setParamLength(int paramLength) {
        this.paramLength = paramLength;
    }

    public String[] getParams() {
        return params;
    }

    public void setParams(String[] params) {
        this.params = params;
    }

    public String getReturnType() {
        return returnType;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public boolean isAbstractMethod() {
        return abstractMethod;
    }

    public void setAbstractMethod(boolean abstractMethod) {
        this.abstractMethod = abstractMethod;
    }

    public boolean isFinalMethod() {
        return finalMethod;
    }

    public void setFinalMethod(boolean finalMethod) {
        this.finalMethod = finalMethod;
    }

    public boolean isNativeMethod() {
        return nativeMethod;
    }

    public void setNativeMethod(boolean nativeMethod) {
        this.nativeMethod = nativeMethod;
    }

    public boolean isStaticMethod() {
        return staticMethod;
    }

    public void setStaticMethod(boolean staticMethod) {
        this.staticMethod = staticMethod;
    }

    public boolean isSynchronizedMethod() {
        return synchronizedMethod;
    }

    public void setSynchronizedMethod(boolean synchronizedMethod) {
        this.synchronizedMethod = synchronizedMethod;
    }

    public boolean isPrivateMethod() {
        return privateMethod;
    }

    public void setPrivateMethod(boolean privateMethod) {
        this.privateMethod = privateMethod;
    }

    public boolean isProtectedMethod() {
        return protectedMethod;
    }

    public void setProtectedMethod(boolean protectedMethod) {
        this.protectedMethod = protectedMethod;
    }

    public boolean isPublicMethod() {
        return publicMethod;
    }

    public void setPublicMethod(boolean publicMethod) {
        this.publicMethod = publicMethod;
    }

    @Override
    public String toString() {
        // Leaves out interceptorDescription and instrumented, so text built from toString does not
        // show a method's instrumentation state.
        return "MethodBrowseInfo{" + "name=" + name + ", paramLength=" + paramLength + ", params=" + java.util.Arrays.toString(params) + ", returnType=" + returnType + ", abstractMethod=" + abstractMethod + ", finalMethod=" + finalMethod + ", nativeMethod=" + nativeMethod + ", staticMethod=" + staticMethod + ", synchronizedMethod=" + synchronizedMethod + ", privateMethod=" + privateMethod + ", protectedMethod=" + protectedMethod + ", publicMethod=" + publicMethod + "}";
    }

    /**
     * Text describing the interceptor on this method; null when none was set.
     */
    private String interceptorDescription;

    public String getInterceptorDescription() {
        return interceptorDescription;
    }

    public void setInterceptorDescription(String interceptorDescription) {
        this.interceptorDescription = interceptorDescription;
    }

    /**
     * Defaults to false and is set separately from interceptorDescription, so either one can be
     * present without the other.
     */
    private boolean instrumented;

    public boolean isInstrumented() {
        return instrumented;
    }

    public void setInstrumented(boolean instrumented) {
        this.instrumented = instrumented;
    }
}
