package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

/**
 * The parameter values hold the packet first and the invoked Method second.
 */
public class JAXWSRIPayloadGenerator implements ISOAPPayloadGenerator {
	@Override
	public IEndPointReflector getReflector(Object invokedObject, String className, String methodName, Object[] paramValues) {
		// There is no length check, so fewer than two parameters throws
		// ArrayIndexOutOfBoundsException.
		return new JAXWSRIMessageReflector(paramValues[0], paramValues[1]);
	}

}
