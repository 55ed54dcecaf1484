/*
 * Builds a new JAX-WS message reflector for each intercepted call, treating the call's first
 * argument as the endpoint context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxws;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

public class WASJAXWSPayLoadGenerator implements ISOAPPayloadGenerator {

	@Override
	public IEndPointReflector getReflector(Object invokedObject,
			String className, String methodName, Object[] paramValues) { 
		// An empty argument array throws here.
		return new WASJAXWSMessageReflector(paramValues[0]);
	}

	
	

}
