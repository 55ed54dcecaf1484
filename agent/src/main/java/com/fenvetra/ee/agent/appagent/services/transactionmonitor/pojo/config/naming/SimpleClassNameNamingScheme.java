/*
 * Names a transaction by the simple runtime class name of the invoked object, obtained through
 * ReflectionUtility, or returns null when there is no invoked object; the properties map is not
 * read.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.naming;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;

/**
 * A simple class name naming scheme
 */
public class SimpleClassNameNamingScheme implements INamingScheme {

    public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties) {
        MethodExecutionEnvironment methodEnv = ((BasicMatchPointPayload) matchPointPayload).getMethodEnv();
        if (methodEnv.getInvokedObject() != null) {
            // For example, an instance of app.orders.OrderService gives "OrderService", and an
            // instance of a subclass gives the subclass's simple name.
            return ReflectionUtility.getClassSimpleName(methodEnv.getInvokedObject().getClass());
        }
        return null;
    }

}
