/*
 * Holds one custom-call definition read from configuration: how to match the class, the method
 * name, whether the call is sync or async, and where to take the call detail and the correlation
 * value. CustomCallMarkerParser builds instances. CustomCallMatcher and CustomCallRuleApplier read
 * the match fields, CustomCallInterceptor reads the detail fields, and CustomCallResolver uses the
 * name as the backend identity.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.string.StringOperations;

public class CustomCallMarkerData {
    public static final String TARGET_OBJECT = "targetObject";
    public static final String METHOD_PARAM = "methodParam";
    public static final String RETURN_TYPE = "returnType";
    /**
     * KEY_PREFIX and KEY_SEPARATOR drive how getMapKey parses callDetailParamIndex.
     */
    public static final String KEY_PREFIX = "key";
    public static final String KEY_SEPARATOR = "_";

    private String name;
    /**
     * When true, CustomCallRuleApplier registers the rule with AsyncCustomCallInterceptor instead
     * of CustomCallInterceptor.
     */
    private boolean isAsync;
    /**
     * Decides how className is compared: as an exact class name, an implemented interface, a
     * superclass or a class annotation.
     */
    private POJOMatchType matchType;
    private String className;
    private String methodName;
    /**
     * Kept as text: CustomCallInterceptor parses it as a zero-based parameter index, while
     * getMapKey treats a value that starts with "key" as a map key.
     */
    private String callDetailParamIndex;
    /**
     * Optional name of a getter invoked on the detail parameter; when empty, the parameter's own
     * toString is used.
     */
    private String callDetailGetter;
    private String correlationParamIndex;

    public CustomCallMarkerData(String name,
                                POJOMatchType matchType,
                                String className,
                                String methodName,
                                String callDetailParamIndex,
                                String callDetailGetter,
                                boolean isAsync,
                                String correlationParamIndex) {
        this.name = name;
        this.matchType = matchType;
        this.className = className;
        this.methodName = methodName;
        this.callDetailParamIndex = callDetailParamIndex;
        this.callDetailGetter = callDetailGetter;
        this.isAsync = isAsync;
        this.correlationParamIndex = correlationParamIndex;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public POJOMatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(POJOMatchType matchType) {
        this.matchType = matchType;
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

    public String getCallDetailParamIndex() {
        return callDetailParamIndex;
    }

    public void setCallDetailParamIndex(String callDetailParamIndex) {
        this.callDetailParamIndex = callDetailParamIndex;
    }


    public String getCallDetailGetter() {
        return callDetailGetter;
    }

    public void setCallDetailGetter(String callDetailGetter) {
        this.callDetailGetter = callDetailGetter;
    }

    public String getCorrelationParamIndex() {
        return correlationParamIndex;
    }

    public void setCorrelationParamIndex(String correlationParamIndex) {
        this.correlationParamIndex = correlationParamIndex;
    }

    public boolean isAsync() {
        return isAsync;
    }

    public void setAsync(boolean async) {
        isAsync = async;
    }


    /**
     * Returns the text after the first underscore of a "key"-prefixed value, e.g. "key_orderId"
     * gives "orderId". Null or empty input, or any other prefix such as "2", gives null. With no
     * underscore, indexOf returns -1, so the whole value comes back: "keyX" stays "keyX".
     */
    public String getMapKey() {
        if (StringOperations.isEmpty(callDetailParamIndex)) {
            return null;
        }

        if(!callDetailParamIndex.startsWith(KEY_PREFIX)){
            return null;
        }

        return callDetailParamIndex.substring(callDetailParamIndex.indexOf(KEY_SEPARATOR)+1,callDetailParamIndex.length());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CustomCallMarkerData");
        sb.append("[name='").append(name).append('\'');
        sb.append(", isAsync=").append(isAsync);
        sb.append(", matchType=").append(matchType);
        sb.append(", className='").append(className).append('\'');
        sb.append(", methodName='").append(methodName).append('\'');
        sb.append(", callDetailParamIndex='").append(callDetailParamIndex).append('\'');
        sb.append(", callDetailGetter='").append(callDetailGetter).append('\'');
        sb.append(", correlationParamIndex='").append(correlationParamIndex).append('\'');
        sb.append(']');
        return sb.toString();
    }
}
