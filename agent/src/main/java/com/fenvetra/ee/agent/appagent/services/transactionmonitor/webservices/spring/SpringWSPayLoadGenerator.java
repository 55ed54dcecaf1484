/*
 * Builds a SpringWSRequestReflector from the first call argument and ignores the invoked object,
 * class name and method name; paramValues must hold at least one element.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

public class SpringWSPayLoadGenerator implements ISOAPPayloadGenerator {
	@Override
	public IEndPointReflector getReflector(Object invokedObject,
			String className, String methodName, Object[] paramValues) {
		return new SpringWSRequestReflector(paramValues[0]);
	}

}
