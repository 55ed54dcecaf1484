/*
 * Supplies the endpoint reflector for Axis 1.x service entry points. It wraps the intercepted
 * call's first argument in an AxisMessageContextReflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.request.AxisMessageContextReflector;

public class AxisPayLoadGenerator implements ISOAPPayloadGenerator {



    public IEndPointReflector getReflector(Object invokedObject,
                                           String className,
                                           String methodName,
                                           Object[] paramValues) {
        // Only paramValues[0] is used. The target object, class name and method name are ignored,
        // and a new reflector is created on every call.
        return new AxisMessageContextReflector(paramValues[0]);
    }
}
