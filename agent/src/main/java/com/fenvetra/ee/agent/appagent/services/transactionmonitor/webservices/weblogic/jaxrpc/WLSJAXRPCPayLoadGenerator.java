/*
 * Gives the service entry interceptor a WLSJAXRPCMessageReflector over the intercepted call's
 * first argument.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

public class WLSJAXRPCPayLoadGenerator implements ISOAPPayloadGenerator
{
    public IEndPointReflector getReflector(Object invokedObject, String className, String methodName, Object[] paramValues)
    {
       // An empty paramValues array throws ArrayIndexOutOfBoundsException and a null array throws
       // NullPointerException.
       return new WLSJAXRPCMessageReflector(paramValues[0]);
    }
}
