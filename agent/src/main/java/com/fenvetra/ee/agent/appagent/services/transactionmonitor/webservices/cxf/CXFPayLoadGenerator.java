/*
 * Creates a CXFMessageReflector for each intercepted call from its first parameter. The segment
 * count is static and volatile, so a change made through setMaxPathSegments reaches reflectors
 * created afterwards on any thread; it starts at 3.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

public class CXFPayLoadGenerator implements ISOAPPayloadGenerator {

	private static volatile int nSegments = 3;
	
	public IEndPointReflector getReflector(Object invokedObject,
			String className, String methodName, Object[] paramValues) {
		return new CXFMessageReflector(paramValues[0],nSegments);
	}
	
	static void setMaxPathSegments(int newMaxSegmentsValue){
		nSegments = newMaxSegmentsValue;
	}

}
