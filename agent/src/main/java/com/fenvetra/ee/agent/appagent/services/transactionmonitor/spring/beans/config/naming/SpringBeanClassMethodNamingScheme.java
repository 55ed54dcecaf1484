/*
 * Names a Spring bean call as class name, a dot and method name. Both values are read from the
 * execution environment, not from the invoked object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;

import java.util.Map;

public class SpringBeanClassMethodNamingScheme extends ASpringBeanNamingScheme{
    public static final String DOT_SEPARATOR = ".";

    @Override
    public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties) {
        BasicMatchPointPayload payload = (BasicMatchPointPayload)matchPointPayload;
        MethodExecutionEnvironment methodEnv = payload.getMethodEnv();
        String className = methodEnv.getClassName();
        String methodName = methodEnv.getMethodName();

        StringBuilder sb = new StringBuilder();

        // If either part is null, the empty builder yields an empty string rather than null.
        if (className != null && methodName != null){
            sb.append(className).append(DOT_SEPARATOR).append(methodName);
        }

        return sb.toString();
    }

}
