package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.config.naming;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;

import java.util.Map;

/**
 * An implementation of the naming scheme for EJB that is dependent on the class name of the implementation
 */
public class SimpleClassNameNamingScheme extends AEJBNamingScheme {
    @Override
    public String  getName(IMatchPointPayload matchPointPayload, Map<String, String> properties) {
       MethodExecutionEnvironment methodEnv = ((BasicMatchPointPayload)matchPointPayload).getMethodEnv();
       // Uses the runtime class, so a generated subclass or stub name is returned as it stands.
       // Returns null when there is no invoked object.
       if(methodEnv.getInvokedObject() != null) return methodEnv.getInvokedObject().getClass().getSimpleName();
       return null;
    }


}
