/*
 * Supplies an endpoint reflector for WebSphere JAX-RPC calls by wrapping the first invocation
 * argument in a WASJAXRPCMessageReflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

public class WASJAXRPCPayLoadGenerator implements ISOAPPayloadGenerator{



    public IEndPointReflector getReflector(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // paramValues must hold at least one element, and only its first entry is used.
        return new WASJAXRPCMessageReflector(paramValues[0]);
    }

    
}
