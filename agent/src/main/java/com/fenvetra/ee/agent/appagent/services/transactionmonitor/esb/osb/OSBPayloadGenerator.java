package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class that constructs an OSB reflector that can be used to get the data
 * necessary to build an end point object.
 */
@Singleton
public class OSBPayloadGenerator implements ISOAPPayloadGenerator {

	@Inject
	public OSBPayloadGenerator() {
	}

	@Override
	public IEndPointReflector getReflector(Object invokedObject, String className, String methodName, Object[] paramValues) {
		// Uses the second parameter as the message source, so paramValues must hold at least two
		// entries or this throws.
		return new OSBWebServiceMessageReflector(paramValues[1]);
	}
}
