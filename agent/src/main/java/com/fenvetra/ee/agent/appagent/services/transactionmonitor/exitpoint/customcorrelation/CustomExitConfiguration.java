/*
 * Holds the settings for one custom exit point: which class and method to intercept, where the
 * payload sits and whether it is a list, how the display name is built, and the correlation config
 * used to inject the header. CustomXMLExitInterceptor reads it when an instrumented method runs;
 * it calls getGathererType on the payload pointer and compares this object's gatherer type with
 * "static" and "payload", so both must be set before use. Paired values are set together through
 * setInterception and setPayloadPointer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.customcorrelation;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

public class CustomExitConfiguration {

    private POJOMatchType matchType;
    private String className;
    private String methodName;
    private CustomCorrelationConfig correlationConfig;
    /**
     * When true, the interceptor treats a Collection or array payload as several payloads and
     * creates one exit per element.
     */
    private boolean isPayloadList = false;
    private MethodInvocationDataGathererConfig payloadPointer;
    private String staticDisplayName;
    /**
     * When true, the interceptor appends a do-not-resolve marker to the correlation header before
     * injecting it.
     */
    private boolean doNotResolve;
    private MethodInvocationDataGathererConfig displayNameConfig;
    /**
     * Chooses the display name source: "static" uses staticDisplayName, "payload" applies
     * displayNameConfig to the payload, and any other value applies it to the intercepted call.
     */
    private String gathererType;
    /**
     * Prepended to a gathered display name only; the static name is used without it, and null
     * means no prefix.
     */
    private String displayNamePrefix;

    /**
     * @return the class match type
     */
    public POJOMatchType getMatchType() {
        return matchType;
    }

    /**
     * @return the className if it is a class name
     */
    public String getClassName() {
        return className;
    }


    /**
     * @return the methodName
     */
    public String getMethodName() {
        return methodName;
    }


    /**
     * @return the gatherer config locating the payload
     */
    public MethodInvocationDataGathererConfig getPayloadPointer() {
        return payloadPointer;
    }


    /**
     * @return whether the payload field is a collection
     */
    public boolean isPayloadList() {
        return isPayloadList;
    }

    /**
     * @return the correlation config
     */
    public CustomCorrelationConfig getCorrelationConfig() {
        return correlationConfig;
    }

    public void setInterception(POJOMatchType classMatchType, String interceptClassName, String interceptMethodName){
        this.matchType = classMatchType;
        this.className = interceptClassName;
        this.methodName = interceptMethodName;
    }

    /**
     * @param correlationConfig the correlationConfig to set
     */
    public void setCorrelationConfig(CustomCorrelationConfig correlationConfig) {
        this.correlationConfig = correlationConfig;
    }

    /**
     * The list flag describes the object this pointer locates, so both are replaced together.
     */
    public void setPayloadPointer(MethodInvocationDataGathererConfig payloadPointer, boolean list) {
        this.payloadPointer = payloadPointer;
        this.isPayloadList = list;
    }

    public void setStaticDisplayName(String staticDisplayName) {
        this.staticDisplayName = staticDisplayName;
    }

    /**
     * get the static display name for this exit
     * @return the static display name
     */
    public String getStaticDisplayName() {
        return staticDisplayName;
    }

    public boolean doNotResolve() {
        return doNotResolve;
    }

    public void setDoNotResolve(boolean value) {
        this.doNotResolve = value;
    }

    public void setDisplayNameConfig(MethodInvocationDataGathererConfig displayNameConfig) {
        this.displayNameConfig = displayNameConfig;
    }

    public MethodInvocationDataGathererConfig getDisplayNameConfig() {
        return displayNameConfig;
    }

    public String getGathererType() {
        return gathererType;
    }

    public void setGathererType(String gathererType) {
        this.gathererType = gathererType;
    }

    public void setDisplayNamePrefix(String displayNamePrefix)
    {
        this.displayNamePrefix = displayNamePrefix;
    }

    public String getDisplayNamePrefix()
    {
        return displayNamePrefix;
    }
}
