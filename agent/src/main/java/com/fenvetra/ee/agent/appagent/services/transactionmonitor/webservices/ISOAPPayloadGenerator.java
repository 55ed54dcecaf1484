/*
 * Turns an intercepted call's target, class, method and arguments into an endpoint reflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

public interface ISOAPPayloadGenerator 
{

	IEndPointReflector getReflector(Object invokedObject, String targetClass, String targetMethod, Object[] methodArgs);

}
