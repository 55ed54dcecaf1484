/*
 * Supplies the endpoint reflector for extracting an Axis2 SOAP payload. It wraps the intercepted
 * call's first argument, taken to be the Axis2 message context, in a MessageContext2Reflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request.MessageContext2Reflector;

public class Axis2PayLoadGenerator implements ISOAPPayloadGenerator {
    
    public Axis2PayLoadGenerator()  {
    }

    @Override
	public IEndPointReflector getReflector(Object invokedObject, String className, String methodName, Object[] paramValues) {
		// paramValues must hold at least one element; a new reflector is created for every call.
		return new MessageContext2Reflector(paramValues[0]);
	}

}
