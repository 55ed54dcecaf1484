/*
 * At the start of an outbound WebLogic RMI request, writes the transaction correlation header onto
 * the request under context ID 31. It acts only when there is a current transaction whose current
 * exit call is of RMI type, so it relies on that exit call having been started earlier. The header
 * is set through a reflective setContext(int, Object) call. The end hook does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.wls;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class WLSRMIClientCorrelationInterceptor extends AFastTrackedMethodInterceptor {
    /**
     * The ID is the ordinal of the matching FastInterceptorClassRegistry.Id constant.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.WLSRMIClientCorrelationInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.WLSRMIClientCorrelationInterceptor2");

    private static final String DESCRIPTION = "exit.wls.rmi.ClientCorrelation";

    /**
     * Parameter types for the outbound request's setContext(int, Object) method.
     */
    private static final Class[] SET_CONTEXT_SIGNATURE = new Class[]{int.class, Object.class};

    /**
     * The context slot the header is stored under on the outbound request.
     */
    public final static int contextId = 31;
    @Override
    public String getName() {
        return "com.fenvetra.WLSRMIClientCorrelationInterceptor2";
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }


    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // Must be true, because the outbound request is read from paramValues[0].
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object toTrack, String className, String methodName, Object[] paramValues, int transformationId) {
        final ICurrentTransactionContext ctc = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
        if (ctc == null) {
            return null;
        }
        CurrentExitCall currentExitCall = ctc.getCurrentExitCall();
        // Requests made outside an active RMI exit call are left untouched.
        if (currentExitCall == null || currentExitCall.getExitType() != TransactionExitPointType.RMI) {
            return null;
        }
        Object outboundRequest = paramValues[0];
        try {
            // The header is built from both the transaction and its current exit call.
            String transactionHeader = TransactionCorrelator.getCorrelationHeader(ctc, currentExitCall);
            // contextId is autoboxed to an Integer, matching the Object[] argument form.
            ReflectionUtility.invokeMethod(outboundRequest, "setContext", SET_CONTEXT_SIGNATURE, new Object[]{ contextId,transactionHeader});
            if (logger.isDebugEnabled()) {
            	logger.debug("Setting header ["+transactionHeader+"] to ["+ currentExitCall+"]");
            }
        } catch (ReflectionException e) {
            // Logs only when the exception is not marked as cached, and never rethrows, so the
            // request is sent without a header.
            if (!e.isCached()) {
                logger.error("Error in setting correlation header for weblogic RMI code", e);
            }
        }

        // No state is passed to the end hook.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
    }



}
