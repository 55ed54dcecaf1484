/*
 * Creates a fresh JBossWSMessageReflector for each intercepted call and fills it from the second
 * argument.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jboss.ws;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

public class JBossWSPayLoadGenerator implements ISOAPPayloadGenerator {

    public IEndPointReflector getReflector(Object invokedObject,
                                           String className,
                                           String methodName,
                                           Object[] paramValues) {
        JBossWSMessageReflector reflector = new JBossWSMessageReflector();
        // we want the second parameter
        if (paramValues.length > 1) {
            reflector.setInvocationObject(paramValues[1]);
            reflector.populateServiceProperties();
        }
        return reflector;
    }
}
