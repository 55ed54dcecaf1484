/*
 * Reads a correlation header from an inbound IIOP request and hands it to RMICorelationHolder.
 * Nothing happens at method begin; all work runs after the intercepted method returns. That end
 * hook walks params[0], then its private "request" field, then getServiceContexts(), then
 * getServiceContext(777), then the context_data bytes, and finally decodes those bytes to a
 * String. Exceptions thrown by any step are logged as a warning and not rethrown, so they do not
 * reach the intercepted server method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.wls.iiop;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

/**
 * An interceptor that examines the inbound IIOP request to enable
 * correlation of cross JVM trace calls.
 * 
 */
public class WLSIIOPServerCorrelationInterceptor extends AFastTrackedMethodInterceptor {

    /**
     * Ordinal of this class in the fast-interceptor registry. It must match the registry entry
     * that dispatches calls to this interceptor.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.WLSIIOPServerCorrelationInterceptor
            .ordinal();

    private static IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.rmi.WLSIIOPServerCorrelationInterceptor");

    private static final String NAME = "com.fenvetra.WLSIIOPServerCorrelationInterceptor";
    private static final String DESCRIPTION = "exit.wls.rmi.iiop.ServerCorrelation";
    /**
     * Prebuilt argument array for the reflective getServiceContext(int) call. It is allocated once
     * rather than per request and holds the id declared by the remoting exit interceptor.
     */
    private static final Object[] IIOP_ID_ARRAY = new Object[] {
            WLSIIOPRemotingExitPointInterceptor.IIOP_SERVICE_CONTEXT_ID };

    public int getInterceptorId() {
        return ID;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        // True because the end hook reads the inbound request from params[0].
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // True because the header is read only in onMethodEndTracked.
        return true;
    }

    public Object onMethodBeginTracked(Object invokedObject,
            String cfgFlags, String methodName, Object[] params,
            int transformationId) {
        // Returns null as the marker object, since nothing is read before the intercepted method
        // runs.
        return null;
    }

    public void onMethodEndTracked(Object markerObjForSkippedBegin,
            Object invokedObject, String className, String methodName,
            Object[] params, Throwable thrownExceptionOrNull,
            Object returnValueOrNull, int transformationId) {
        try {
            boolean debug =logger.isDebugEnabled();
           boolean trace= logger.isTraceEnabled();
            // read the service context carrying the correlation header from the inbound request
            Object inboundRequest = params[0];
            if (trace)logger.debug("Inbound request..." + inboundRequest+ "---class name ---"+inboundRequest.getClass().getName());
            // Reads the private "request" field by reflection, then asks that object for its
            // service-context list.
            Object requestMessage =ReflectionUtility.getField(inboundRequest,"request");
            if (trace)logger.debug("Request read >>"+requestMessage);
            Object serviceContextList = ReflectionUtility.invokeSimpleGetter(requestMessage,"getServiceContexts");
            if (trace)logger.debug("Req Info got...>>>"+serviceContextList);
            // Looks up the context by int id, with Types.INT_CLASS_ARRAY as the parameter
            // signature. A null result means the request carried no context with this id.
            Object serviceContext = ReflectionUtility.invokeMethod(serviceContextList,"getServiceContext",
            		  Types.INT_CLASS_ARRAY ,IIOP_ID_ARRAY);
            if (trace)logger.debug("service context...>>>>>"+serviceContext);
            if (serviceContext != null) {
                byte[] dataBytes =(byte[])ReflectionUtility.getField(serviceContext,"context_data");
            // Decodes the bytes with the platform default charset. A null context_data makes this
            // constructor throw, and the catch below logs it.
            String content = new String(
            		 dataBytes);
            if (debug)logger.debug("Content read..header >>" +content);
            if (content != null) {
                    if (debug) {
                        logger.debug("Setting WLS RMI correlation header [" + content + "]");
                    }
                    // Stores the decoded header in the shared RMI correlation holder for use in
                    // correlating this call.
                    RMICorelationHolder.getRMICorelationHolder()
                            .setHeader(content);
            }
            } else {
                if (debug) {
                    logger
                            .debug("RMI Correlation  header not found in request");
                }
            }
        } catch (Exception e) {
            // Exceptions from reflection, casts or nulls anywhere above end here and are only
            // logged with the call environment.
            logger.warn("Error in reading header to WLS IIOP request, env : "
                    + MethodExecutionEnvironment.toString(invokedObject,
                            className, methodName, params), e);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
