/*
 * Tracks outgoing SOAP calls made by OSB as asynchronous HTTP exit points, reusing the exit-point
 * handling of AAsyncExitPointStartInterceptor. The base class does the tracking work, and this
 * subclass supplies a few choices. The payload is the first method parameter rather than the
 * invoked object. The exit type is always HTTP. Parameters are requested for the begin callback,
 * since the payload comes from them. At method end the base handling runs only when the
 * intercepted call finished without an exception.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This interceptor tracks outgoing soap messages sent by OSB
 * @see #getPayload(Object, Object, Object[]) 
 */
@Singleton
public class OSBSoapExitStartInterceptor extends AAsyncExitPointStartInterceptor {

    private static final String INTERCEPTOR = "OSBSoapExitStartInterceptor";
    private static final String NAME = "com.fenvetra.OSBSoapExitStartInterceptor";
    /**
     * The ID is the ordinal of this interceptor's constant in the registry's Id enum, so
     * reordering that enum changes the value returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.OSBSoapExitStartInterceptor.ordinal();
    private static final String DESC = "exit.OSBSoapExitStartInterceptor";

    @Inject
    public OSBSoapExitStartInterceptor(ATEPConstructorArgs args) {
        super(args);
    }

    @Override
    public void onMethodEndTracked(Object state,
                                   Object invokedObject,
                                   String className,
                                   String methodName,
                                   Object[] paramValues,
                                   Throwable thrownException,
                                   Object returnValue,
                                   int transformationId) {

        // A call that threw gets no base end handling, so no correlation info is stashed for an
        // exit that failed; a successful call passes every argument through unchanged.
        if (thrownException == null) {
            super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
        }
        else {
            logger.debug("Exception is thrown by OSB, so skipping stashing AsyncExitCorrelationInfo");
        }

    }

    /**
     * Get payload from paramValues[0] element, instead of invokedObject
     * @param invokedObject invoked object
     * @param returnValue return Value
     * @param paramValues param values
     * @return parameter value
     */
    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        // Null or empty parameters give a null payload instead of an
        // ArrayIndexOutOfBoundsException. For example, a call with a zero-length paramValues logs
        // "No params found" and returns null.
        if ((paramValues == null) || (paramValues.length < 1)) {
            logger.debug("No params found");
            return null;
        }
        return paramValues[0];
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // The exit type is fixed to HTTP for every OSB SOAP exit, whatever the transport of the
        // call.
        return TransactionExitPointType.HTTP;
    }

    /**
     * Return true because the payload (see getPayload) is from the params
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        // The answer is true for every call.
        return true;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }
}
