/*
 * Marks OSB web service entries for asynchronous handling when the intercepted method ends,
 * reusing the mark-and-process step of AAsyncEntryMarkerInterceptor. On method end it calls
 * handleMarkAndProcess, but only while OSBWebServiceEntryConfiguration is enabled. getAsyncPayload
 * overrides the base hook that supplies the async payload. That payload is the servlet response,
 * found by reflection in the opaque data of the inbound context passed as the second method
 * parameter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OSBWebServiceEntryMarkerInterceptor extends AAsyncEntryMarkerInterceptor
{

    private static final String INTERCEPTOR = "OSBWebServiceEntryMarkerInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OSB." + INTERCEPTOR);
    private static final int ID = FastInterceptorClassRegistry.Id.OSBWebServiceEntryMarkerInterceptor.ordinal();

    private static final String NAME = "com.fenvetra.OSBWebServiceEntryMarkerInterceptor";

    private static final String DESCRIPTION = "entry.webservice.OSBWebServiceEntryMarkerInterceptor";

    /**
     * This is the same singleton configuration the entry interceptor reads, so both follow one
     * osb-enable-webservice-entry flag.
     */
    private final OSBWebServiceEntryConfiguration osbWebServiceEntryConfiguration;

    @Inject
    public OSBWebServiceEntryMarkerInterceptor(AsyncConfiguration asyncConfiguration,
                                               AsyncPayloadContextMap asyncPayloadContextMap,
                                               AsyncTransactionUtil transactionUtil,
                                               ThreadLocalManager threadLocalManager,
                                               OSBWebServiceEntryConfiguration osbWebServiceEntryConfiguration) {
        super(asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager);
        this.osbWebServiceEntryConfiguration = osbWebServiceEntryConfiguration;
    }


    public int getInterceptorId(){
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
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
        // Nothing is marked while detection is disabled. The thrown exception and return value are
        // not consulted, so a call that threw is still marked when detection is enabled.
        if (osbWebServiceEntryConfiguration.isEnabled()) {
            handleMarkAndProcess(invokedObject, paramValues);
        }
    }

    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        try {
            // The second parameter is treated as the inbound context; a null one gives a null
            // payload after a debug log.
            if (paramValues[1] != null){
                return getPayload(paramValues[1]);
            }
            else{
                logger.debug("inboundContext is null, unable to get payload");
            }
        }
        catch (ReflectionException e){
            // Failures flagged as cached are not logged again, and the method falls through to
            // return null.
            if(!e.isCached()){
                logger.debug("Unable to get payload", e);
            }
        }
        return null;
    }

    /**
     * Gets the response from paramValues[1] via inboundContext.getOpaqueData().get("javax.servlet.http.response").getResponse()
     * @param inboundContext inboundContext object
     * @return response object
     * @throws ReflectionException reflection exception thrown
     */
    private Object getPayload(Object inboundContext)
            throws ReflectionException
    {
        // A reflective failure here propagates as ReflectionException to getAsyncPayload, which
        // logs it and returns null.
        Object opaqueMapObject = ReflectionUtility.invokeMethod(inboundContext, "getOpaqueData");
        if(opaqueMapObject instanceof Map) {
            Map opaqueMap = (Map) opaqueMapObject;
            Object responseWrapper = opaqueMap.get("javax.servlet.http.response");
            if (responseWrapper != null) {
                // The wrapper stored under javax.servlet.http.response is not itself the payload;
                // ReflectionUtility reads its "response" property, and that value is returned.
                return ReflectionUtility.invokeSimpleGetterRecursiveWithString(responseWrapper, "response");
            }
            else{
                logger.trace("responseWrapper is null, will not mark entry as async");
            }
        }
        // A non-Map opaque data value, or a missing response wrapper, leaves the payload null, so
        // there is nothing to mark for that call.
        return null;
    }

    /**
     * This is true for every call, matching the payload lookup above, which reads paramValues[1].
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }
}
