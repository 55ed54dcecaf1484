/*
 * Names a POJO transaction by the fully qualified runtime class name of the invoked object,
 * resolved through ReflectionUtilityCommon.getName. It returns null when the payload has no
 * invoked object, never reads the properties map, and requires a BasicMatchPointPayload, or the
 * cast throws.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.naming;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;

import java.util.Map;

/**
 * A fully qualified class name naming scheme
 */
public class FQClassNameNamingScheme implements INamingScheme {

    public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties) {
        MethodExecutionEnvironment methodEnv = ((BasicMatchPointPayload) matchPointPayload).getMethodEnv();
        if (methodEnv.getInvokedObject() != null) {
            // Uses the object's runtime class, not the class that declares the method, so an
            // instance of a subclass yields the subclass name.
            return ReflectionUtilityCommon.getName(methodEnv.getInvokedObject().getClass());
        }
        return null;
    }

}
