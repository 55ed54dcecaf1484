/*
 * Supplies the SOAP endpoint reflector for TIBCO calls, pairing the invoked object with the call's
 * second argument when there is one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TibcoPayloadGenerator implements ISOAPPayloadGenerator {

    @Inject
    public TibcoPayloadGenerator() {
    }

    @Override
    public IEndPointReflector getReflector(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Index 1 needs at least two arguments. With a null array or one of one element, the
        // message is null; for example, args {a} gives TibcoSoapReflector(invokedObject, null).
        if(paramValues != null && paramValues.length > 1) {
            return new TibcoSoapReflector(invokedObject, paramValues[1]);
        }
        return new TibcoSoapReflector(invokedObject, null);
    }
}
