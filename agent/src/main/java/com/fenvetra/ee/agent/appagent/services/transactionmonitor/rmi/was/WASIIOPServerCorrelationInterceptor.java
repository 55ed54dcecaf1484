/*
 * On the server side of an IIOP call, reads the correlation header that the calling agent stored
 * under service context ID 0x309 and hands it to the shared RMICorelationHolder. The WebSphere
 * request, request info and service context are all reached through reflection by method and field
 * name. Only the begin hook does work: it returns no state, and the end hook throws if it is ever
 * called. Any failure while reading the header is logged as a warning and swallowed, so the
 * intercepted server call goes on either way.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.was;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

public class WASIIOPServerCorrelationInterceptor extends AFastTrackedMethodInterceptor {
    /**
     * The ID is the enum constant's ordinal, so it follows the constant's position in
     * FastInterceptorClassRegistry.Id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.WASIIOPServerCorrelationInterceptor.ordinal();
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.WASIIOPServerCorrelationInterceptor");
    
    //Runtime flags
    private boolean isDebug = logger.isDebugEnabled();

    private static final String NAME = "com.fenvetra.WASIIOPServerCorrelationInterceptor";
    private static final String DESCRIPTION = "exit.was.rmi.iiop.ServerCorrelation";
    /**
     * Parameter types of getRequestServiceContext(int), built once and reused for each reflective
     * lookup.
     */
    private static final Class[] intClass = new Class[]{int.class};

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // Must be true, because onMethodBeginTracked reads the server request from paramValues[0].
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        //ServerRequestInfo.getServerRequestInfo().getRequestServiceContext(IIOP_SERVICE_CONTEXT_ID).context_data
        Object serverRequest = paramValues[0];
        try {
            Object reqInfo = ReflectionUtility.invokeSimpleGetter(serverRequest, "getServerRequestInfo");
            // Uses the same ID constant that WASRMIRemotingExitPointInterceptor writes with on the
            // client side, so both sides stay in agreement.
            Object serviceContext = ReflectionUtility.invokeMethod(reqInfo, "getRequestServiceContext", intClass, new Object[]{WASRMIRemotingExitPointInterceptor.IIOP_SERVICE_CONTEXT_ID});
            if (serviceContext != null) {
                // context_data is read as a field, not through a getter.
                byte []headerBytes = (byte[]) ReflectionUtility.getField(serviceContext, "context_data");
                // Decodes with the platform default charset, matching the plain getBytes() the
                // client-side interceptor uses to encode the header.
                String header = new String(headerBytes);
                if (StringOperations.isNotEmpty(header)) {
                    if (isDebug) {
                        logger.debug("Setting WAS RMI correlation header ["+ header +"]");
                    }
                    RMICorelationHolder.getRMICorelationHolder().setHeader(header);
                }
            } else {
                if (isDebug) {
                    logger.debug("RMI Correlation  header not found in request");
                }
            }
        } catch (Throwable e) {
            // Catches Throwable so a missing method, a null along the chain or a bad cast never
            // breaks the intercepted call.
            logger.warn("Error in reading header for WAS RMI request " + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues), e);
        }
        // No state is needed, since the end hook does no work.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        throw new IllegalStateException("Should not be invoked ");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }
}
