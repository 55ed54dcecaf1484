/*
 * Holds one custom correlation rule for a matched POJO method. It records the class, method and
 * match type that select the method, a pointer to where the correlation payload lives, and the
 * operation config that reads the header from that payload. Fields are filled only through the
 * setters, since there is no constructor. CustomCorrelationIncomingInterceptor looks it up per
 * transformation id and reads the payload pointer and the operation config.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.customcorrelation;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

public class CustomCorrelationConfig {

    /**
     * When its gatherer type is RETURN_VALUE_GATHERER_TYPE, the incoming interceptor reads the
     * payload at method end instead of begin. When it is null, method begin extracts nothing and
     * returns null.
     */
    private MethodInvocationDataGathererConfig customCorrelationPayloadPointer;
    private CustomCorrelationOperationConfig customCorrelationOperationConfig;
    private POJOMatchType matchType;
    private String className;
    private String methodName;

    public MethodInvocationDataGathererConfig getCustomCorrelationPayloadPointer() {
        return customCorrelationPayloadPointer;
    }

    public CustomCorrelationOperationConfig getCustomCorrelationOperationConfig() {
        return customCorrelationOperationConfig;
    }

    public void setMatchType(POJOMatchType matchType) {
        this.matchType = matchType;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public POJOMatchType getMatchType() {
        return matchType;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setCorrelationPayloadPointer(MethodInvocationDataGathererConfig correlationPayloadPointer) {
        this.customCorrelationPayloadPointer = correlationPayloadPointer;
    }

    public void setOperationCnofig(CustomCorrelationOperationConfig opConfig) {
        this.customCorrelationOperationConfig = opConfig;
    }

}
