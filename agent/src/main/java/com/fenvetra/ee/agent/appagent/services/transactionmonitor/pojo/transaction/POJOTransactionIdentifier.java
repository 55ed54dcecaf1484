/*
 * Extracts one naming value from an intercepted call. A CustomObjectExtractor built from the
 * operation type and operation string reads from the invoked object, class and method names and
 * parameter values. The result's toString() is returned, or null when nothing is extracted.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomObjectExtractor;

public class POJOTransactionIdentifier {

    public static String getNameForMatchingPayload(MethodExecutionEnvironment methodEnv, int operationType, String operation, String definitionName) {
        CustomObjectExtractor extr = new CustomObjectExtractor(operationType, operation);
        Object value = extr.extractValue(methodEnv.getInvokedObject(), methodEnv.getClassName(), methodEnv.getMethodName(), methodEnv.getParamValues(), definitionName);
        return value == null ? null : value.toString();
    }
}
