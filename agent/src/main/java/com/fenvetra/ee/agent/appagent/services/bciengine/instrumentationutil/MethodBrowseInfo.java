/*
 * Describes one method for browsing: its name, access level, parameter types and count, modifier
 * flags, and whether an interceptor is applied. Which constructor is used fixes the instrumented
 * flag: the one taking an interceptor description marks the method instrumented, and the other
 * leaves it uninstrumented with no description. Modifier flags start false and are set afterwards
 * through their setters.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.instrumentationutil;

import com.fenvetra.ee.util.reflect.AccessLevel;

import java.util.List;

public class MethodBrowseInfo {
    private String name;

    /**
     * Stored separately from params, and the constructors do not check that it matches the list
     * size.
     */
    private int paramLength;

    private List<String> params;

    private boolean instrumented;

    private String interceptorDescription;

    private AccessLevel modifier;

    private boolean isAbstract;

    private boolean isFinal;

    private boolean isNative;

    private boolean isStatic;

    private boolean isSynchronized;

    /**
     * The presence of an interceptor description is what marks the method as instrumented here.
     */
    public MethodBrowseInfo(String name, AccessLevel modifier, int paramLength, List<String> params, String interceptorDescription) {
        this.name = name;
        this.modifier = modifier;
        this.paramLength = paramLength;
        // Keeps the caller's list reference rather than a copy, so later changes to that list show
        // through getParams.
        this.params = params;
        this.instrumented = true;
        this.interceptorDescription = interceptorDescription;
    }

    /**
     * Leaves interceptorDescription null and every modifier flag false until the setters run.
     */
    public MethodBrowseInfo(String name, AccessLevel modifier, int paramLength, List<String> params) {
        this.name = name;
        this.modifier = modifier;
        this.paramLength = paramLength;
        this.params = params;
        this.instrumented = false;
    }

    public String getName() {
        return name;
    }

    public int getParamLength() {
        return paramLength;
    }

    public List<String> getParams() {
        return params;
    }

    public boolean isInstrumented() {
        return instrumented;
    }

    public String getInterceptorDescription() {
        return interceptorDescription;
    }

    /**
     * Returns the same field as getModifier, so setModifier changes both results.
     */
    public AccessLevel getAccessLevel() {
        return modifier;
    }

    public AccessLevel getModifier() {
        return modifier;
    }

    public void setModifier(AccessLevel modifier) {
        this.modifier = modifier;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public void setAbstract(boolean anAbstract) {
        isAbstract = anAbstract;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public void setFinal(boolean aFinal) {
        isFinal = aFinal;
    }

    public boolean isNative() {
        return isNative;
    }

    public void setNative(boolean aNative) {
        isNative = aNative;
    }

    public boolean isStatic() {
        return isStatic;
    }

    public void setStatic(boolean aStatic) {
        isStatic = aStatic;
    }

    public boolean isSynchronized() {
        return isSynchronized;
    }

    public void setSynchronized(boolean aSynchronized) {
        isSynchronized = aSynchronized;
    }

    /**
     * Only replaces the text; the instrumented flag stays as the constructor set it.
     */
    public void setInterceptorDescription(String description)
    {
        this.interceptorDescription = description;
    }
}
