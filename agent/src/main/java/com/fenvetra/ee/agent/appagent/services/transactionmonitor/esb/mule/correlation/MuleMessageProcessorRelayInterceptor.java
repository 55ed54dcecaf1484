/*
 * Relays one named property across an intercepted Mule method call. The begin hook reads the
 * value, under the key a subclass supplies, from the message derived from the first argument and
 * returns it as state. The end hook then writes that state as an outbound property on the message
 * derived from the same first argument. Reflection failures are logged and leave the message
 * unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

/**
 * Interceptor responsible for reading and applying properties on Mule message objects.
 */
public abstract class MuleMessageProcessorRelayInterceptor extends AFastTrackedMethodInterceptor {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.MuleMessageProcessorRelayInterceptor");

    public abstract String getPropertyKey();

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        try {
            // The value returned here becomes the state passed to onMethodEndTracked; null,
            // including the null returned after a reflection failure, makes the end hook skip
            // writing.
            Object message = MuleESBUtil.getMuleMessage(paramValues[0], logger);
            return MuleESBUtil.getInboundOrOutboundMessageProperty(message, getPropertyKey(), logger);
        } catch (ReflectionException e) {
            logger.error("Error in pulling correlation header for mule message", e);
        }
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {

        if (state == null) {
            // no correlation header found in onMethodBeginTracked
            return;
        }
        try {
            Object message = MuleESBUtil.getMuleMessage(getTarget(paramValues, returnValue), logger);
            MuleESBUtil.setOutboundMuleMessageProperty(message, getPropertyKey(), (String) state);
        } catch (ReflectionException e) {
            logger.error("Error in setting correlation header for mule message", e);
        }
    }

    /**
     * Ignores the return value and always targets the first argument, so the begin and end hooks
     * work on the same object.
     */
    private Object getTarget(Object[] paramValue, Object returnValue) {
        return paramValue[0];
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }
}
