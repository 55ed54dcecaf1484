/*
 * Names an EJB by the fully qualified class name of the invoked object, or returns null when there
 * is no invoked object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.config.naming;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;

import java.util.Map;

/**
 * Uses a fully qualified EJB class name
 */
public class FQClassNameNamingScheme extends AEJBNamingScheme {
    @Override
    public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties) {
         MethodExecutionEnvironment methodEnv = ((BasicMatchPointPayload)matchPointPayload).getMethodEnv();
       // getName returns the binary name, so a nested class appears as "pkg.Outer$Inner" rather
       // than "pkg.Outer.Inner".
       if(methodEnv.getInvokedObject() != null) return methodEnv.getInvokedObject().getClass().getName();

       return null;  
    }
}
