package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

/**
 * 
 * Implementation for {@link ISOAPPayloadGenerator}
 * Uses the {@link XFireMessageReflector} as the underlying class
 * to generate {@link IEndPointReflector} instances
 */
public class XFirePayLoadGenerator implements ISOAPPayloadGenerator {

    /**
     * The message is expected in paramValues[2]. An array shorter than three elements throws
     * ArrayIndexOutOfBoundsException.
     */
    public IEndPointReflector getReflector(Object invokedObject,
                                           String className,
                                           String methodName,
                                           Object[] paramValues) {
       return new XFireMessageReflector(paramValues[2]);
    }
}
