package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * One custom-receiver rule read from configuration: the class (matched as matchType says) and
 * method that receive a call sent through a custom exit, and the index of the parameter that
 * carries the correlation header. The index is kept as written and parsed when a call is
 * intercepted.
 */
public class CustomReceiverMarkerData {

    private final POJOMatchType matchType;
    private final String className;
    private final String methodName;
    /**
     * Nothing here checks that the index is numeric or in range for the method's parameters.
     */
    private final String correlationParamIndex;

    /**
     * Every field is final and set only here, so an instance never changes after construction.
     * Values, including null, are stored as given.
     */
    public CustomReceiverMarkerData(POJOMatchType matchType, String className, String methodName,
                                    String correlationParamIndex) {
        this.matchType = matchType;
        this.className = className;
        this.methodName = methodName;
        this.correlationParamIndex = correlationParamIndex;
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

    public String getCorrelationParamIndex() {
        return correlationParamIndex;
    }

    @Override
    public String toString() {
        return "CustomReceiverMarkerData{matchType=" + matchType + ", className='" + className + "', methodName='"
                + methodName + "', correlationParamIndex='" + correlationParamIndex + "'}";
    }
}
