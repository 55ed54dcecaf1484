/*
 * Names a transaction as the simple runtime class name of the invoked object, a dot, and the
 * method name from the execution environment. For example, a call to process on an instance of
 * OrderService in package app.orders gives "OrderService.process". It returns null when there is
 * no invoked object, ignores the properties map and requires a BasicMatchPointPayload.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.naming;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;

/**
 * A simple class name and method name naming scheme
 */
public class SimpleClassNameAndMethodNameNamingScheme implements INamingScheme {

    public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties) {
        MethodExecutionEnvironment methodEnv = ((BasicMatchPointPayload) matchPointPayload).getMethodEnv();
        if (methodEnv.getInvokedObject() != null) {
            StringBuilder sb = new StringBuilder();
            return sb.append(ReflectionUtility.getClassSimpleName(methodEnv.getInvokedObject().getClass()))
                .append('.').append(methodEnv.getMethodName()).toString();
        }
        return null;
    }

}
