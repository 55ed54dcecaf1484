/*
 * Names an EJB by the name of the method being invoked, taken from the payload's execution
 * environment.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.config.naming;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;

import java.util.Map;

/**
 * EJB Method name naming scheme implementation
 */
public class EJBMethodNameNamingScheme extends AEJBNamingScheme {

    @Override
    public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties) {
        // The payload must be a BasicMatchPointPayload; any other type makes this cast throw.
        MethodExecutionEnvironment methodEnv = ((BasicMatchPointPayload) matchPointPayload).getMethodEnv();
        return methodEnv.getMethodName();
    }
}
