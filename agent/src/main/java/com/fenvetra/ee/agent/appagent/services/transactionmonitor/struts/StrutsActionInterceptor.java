/*
 * Builds the payload for a Struts entry point, choosing between Struts 1 and Struts 2 by whether
 * the invoked object's class is a RequestProcessor loaded through that object's own class loader.
 * The Struts 1 path reads the action class and mapping from fixed argument positions, and the
 * Struts 2 path reads them from other positions. Later hooks use the payload to register a
 * snapshot display name. They also use the servlet request from the current request context to
 * build an OpenTelemetry propagator and context-path and servlet-path span attributes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator.HttpServletRequestPropagator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.controller.api.constants.CallType;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point interceptor for Struts actions (Struts 1 request processors and Struts 2).
 *
 */
public class StrutsActionInterceptor extends ATransactionEntryPointInterceptor
{
    /**
     * ID is the ordinal of this interceptor's entry in the registry's Id enum, so reordering that
     * enum changes the value returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.StrutsActionInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.StrutsActionInterceptor";
    private static final String DESCRIPTION = "entry.struts.Identifier";

    /**
     * Shared across all instances and reloaded from the invoked object's class loader whenever
     * the cached class comes from another loader and is not assignable from the invoked object's
     * class.
     */
    private static Class requestProcessorClass = null;
    /**
     * Enables Struts 1 request processor detection; a call whose loader cannot see
     * RequestProcessor takes the Struts 2 path for that call only.
     */
    private static boolean requestProcessorType = true;

    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        if(logger.isDebugEnabled())
        {
            logger.debug("getting payload invoked object class name [" + invokedObject.getClass().getName());
        }
        
        //Struts 1 request processors get a payload built from the action mapping
        if (requestProcessorType) {
            try {
                Class targetClass = invokedObject.getClass();
                Class processorClass = requestProcessorClass;
                // A cached class from a different loader is still reused when it is assignable
                // from the target class, as happens when the target's loader delegates to the
                // loader that defined it.
                if (processorClass == null || (processorClass.getClassLoader() != targetClass.getClassLoader()
                        && !processorClass.isAssignableFrom(targetClass))) {
                    // Passing true initialises the class; a loader that cannot see Struts 1 throws
                    // ClassNotFoundException, which is handled below.
                    processorClass = Class.forName("org.apache.struts.action.RequestProcessor", true, targetClass.getClassLoader());
                    requestProcessorClass = processorClass;
                }
                // A class whose loader has RequestProcessor but which does not extend it fails
                // this check and goes to the Struts 2 path without any exception.
                if (processorClass.isAssignableFrom(targetClass)) {
                    if(logger.isDebugEnabled())
                    {
                        logger.debug("1 : Invoked object class name" + className + "returning request processor payload");
                    }

                    StrutsActionPayload payload = (StrutsActionPayload)btContext.getCachedPayloadInstance(StrutsActionPayload.class);
                    // The class of the third argument becomes the action class, and the fifth
                    // argument is read as the action mapping whose path gives the action name.
                    return payload.init(paramValues[2].getClass(), paramValues[4]);
                }
            } catch (ClassNotFoundException e) {
                logger.debug(e.getMessage());
                // Falls through to the Struts 2 payload below for this call.
            }
        }
        if(logger.isDebugEnabled())
        {
            logger.debug("2 : Invoked object class name"+className+ "returning request processor payload");
        }
        StrutsActionPayload payload = (StrutsActionPayload)btContext.getCachedPayloadInstance(StrutsActionPayload.class);
        // Here the class of the second argument is the action class and the third argument is the
        // action config that supplies the method name; Boolean.TRUE is passed as the invocation
        // argument.
        return payload.init(paramValues[1].getClass(), paramValues[2], Boolean.valueOf(true));
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload)
    {
        StrutsActionPayload strutsActionPayload = (StrutsActionPayload)payload;
        // Skips registration when the payload has no action name; for example, action name "login"
        // registers the action class under the display name "Struts Action - login".
        if ((strutsActionPayload != null) && (strutsActionPayload.getActionName() != null))
        {
            TransactionMonitoringService.getTransactionMonitor().getSnapshotService().addClassMapping(strutsActionPayload.getActionClassName() 
                    , CallType.STRUTS_ACTION, "Struts Action - "+ strutsActionPayload.getActionName());
        }
    }
    
    @Override
    public String getEntryPointType()
    {
        return "STRUTS_ACTION";
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }

    @Override
    public String getLoggerName()
    {
        return "com.fenvetra.tm.struts.StrutsActionInterceptor";
    }
    
    @Override
    public boolean isOpenTelemetrySupportedForFramework() 
    {
        return true;
    }
    
    @Override
    protected OtelPropagator provideOtelPropagator(Object invokedObject, Object[] paramValues, IBTContext btContext) {

        // The request may be null when the context lacks it; the propagator is built either way.
        Object servletRequest = getServletRequestObjectToDecorate(btContext);
        return new HttpServletRequestPropagator(servletRequest);
    }
    
    @Override
    protected List<OtelSpanAttribute> provideSpanAttributes(Object invokedObject, Object[] paramValues,
            IBTContext btContext) {

        List<OtelSpanAttribute> attributes = new ArrayList<OtelSpanAttribute>();
        Object servletRequest = getServletRequestObjectToDecorate(btContext);
        
        String contextPath = RequestReflector.getInstance().getContextPath(servletRequest);
        // Both values come from the same request object, and a null request is passed to
        // RequestReflector as it is.
        String pathInfo = RequestReflector.getInstance().getServletPath(servletRequest);
        
        attributes.add(this.otelSdk.createOtelSpanAttribute("uri.context", contextPath));
        attributes.add(this.otelSdk.createOtelSpanAttribute("servlet.path", pathInfo));
        
        return attributes;
    }

    /**
     * Walks btContext, then its current request context, then that context's HttpServletRequest,
     * and returns null after a debug log at the first missing level, so callers must accept null.
     */
    protected Object getServletRequestObjectToDecorate(IBTContext btContext) {

        if (btContext != null) {

            if (btContext.getCurrentRequestContext() != null) {
            
                ICurrentRequestContext crc = btContext.getCurrentRequestContext();

                if (crc.getHttpServletRequest() != null) {
                    return crc.getHttpServletRequest();
                }
                else {
                    logger.debug("Error in extracting request object from crc passed to StrutsActionInterceptor. Was the interceptor applied correctly?");
                    return null;
                }

            }
            else {
                logger.debug("Error in extracting crc from Bt Context passed to StrutsActionInterceptor. Was the interceptor applied correctly?");
                return null;
            }
        }
        else {
            logger.debug("Error in extracting Bt Context values passed to StrutsActionInterceptor. Was the interceptor applied correctly?");
            return null;
        }
    }
}
