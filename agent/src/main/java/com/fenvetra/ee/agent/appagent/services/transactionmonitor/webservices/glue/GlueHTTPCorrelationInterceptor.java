/*
 * Correlates outbound Glue HTTP calls with the current transaction by working reflectively on the
 * intercepted HTTP message object. getHostAndPortInfo reads the message's endpoint field to build
 * the HTTPHost that names the exit call. It adds the operation name that
 * GlueJavaToSOAPCallInterceptor stored on the current transaction, so that interceptor's begin
 * hook must run first for the name to appear. propagateTransactionContext and
 * propagateTraceContext read the message's request field and call its addHeader(String, String) to
 * attach the correlation header and the traceparent/tracestate headers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.glue;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GlueHTTPCorrelationInterceptor extends AHTTPCorrelationInterceptor
{
    /**
     * Ordinal of this interceptor's entry in the registry enum, so the value depends on the enum's
     * declaration order.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.GlueHTTPCorrelationInterceptor.ordinal();

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.GlueHTTPCorrelationInterceptor");

    private static final String NAME = "com.fenvetra.GlueHTTPCorrelationInterceptor";
    private static final String DESCRIPTION = "exit.http.GlueHTTP";

    /**
     * Field and method names resolved reflectively on the Glue classes at run time; they must
     * match those classes' member names exactly.
     */
    public static final String OUTBOUND_REQUEST_FIELD = "request";
    public static final String ADD_HEADER_METHOD = "addHeader";
    public static final String ENDPOINT_FIELD = "endpoint";
    public static final String XURL_GET_HOST_METHOD = "getHost";
    public static final String XURL_GET_PORT_METHOD = "getPort";
    public static final String XURL_GET_PROTOCOL_METHOD = "getProtocol";

    /** shared parameter types of addHeader(String, String) */
    private static final Class[] STRING_STRING_CLASS_ARRAY = {String.class, String.class};

    @Inject
    public GlueHTTPCorrelationInterceptor( SensitiveDataScrubber sensitiveDataScrubber )
    {
        super(sensitiveDataScrubber);
    }

    /**
     * Builds the host from the endpoint object's protocol, host and port getters; any
     * ReflectionException yields an HTTPHost with empty strings and port 0 instead of an
     * exception.
     */
    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues)
    {

        // this is an instance of electric.http.HTTPMessage

        Object httpMessage = invokedObject;

        try
        {
            // The endpoint field is looked up against the message's runtime class; the result is
            // the object whose host, port and protocol getters are called next.
            Object xURL = ReflectionUtility.getFieldFromSpecifiedClass(
                    httpMessage.getClass(), httpMessage, ENDPOINT_FIELD);

            String host = (String)
                    ReflectionUtility.invokeSimpleGetter(xURL, XURL_GET_HOST_METHOD);

            int port = (Integer)
                    ReflectionUtility.invokeSimpleGetter(xURL, XURL_GET_PORT_METHOD);

            String protocol = (String)
                    ReflectionUtility.invokeSimpleGetter(xURL, XURL_GET_PROTOCOL_METHOD);

            ICurrentTransactionContext txn = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
            
            
           // Without an active transaction, or when no operation name was stored on it, the host
           // is built with an empty operation name.
           if (txn != null){
        	   String operationName = txn.getGlueOperationName();
        	   if(operationName != null)
        	   {
        		   // Passes the endpoint object itself along with the parts read from it.
        		   HTTPHost httpHost = new HTTPHost(protocol, host, port, xURL, operationName);
        		   if (logger.isDebugEnabled())
        		   {
        			   logger.debug("HTTP Display URL identified as "+ httpHost.getDisplayURL());
        		   }
        			   
        		    return httpHost;
        	   }
           }

            return  new HTTPHost(protocol, host, port, xURL, "");

        }
        catch (ReflectionException e)
        {
        	// Exceptions flagged by isCached are dropped silently; only the others are logged.
        	if (!e.isCached()){
        		logger.warn("Error reading host and port info from env " + invokedObject, e);
        	}
        }

        return new HTTPHost("","",0,"","");
    }

    /**
     * Adds the correlation header named singularityheader to the outbound request. With a null
     * context, the disabling header from TransactionCorrelator is sent instead. Every Throwable is
     * caught and logged, so a failed header never breaks the intercepted send.
     */
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId)
    {

        logger.debugParams("Glue HTTP correlator - Propogating transaction context {}", context);

        // this is an instance of electric.http.HTTPMessage
        Object httpMessage = invokedObject;

        try
        {

            // the outbound request property
            Object outboundRequest = ReflectionUtility.getFieldFromSpecifiedClass(
                    httpMessage.getClass(), httpMessage, OUTBOUND_REQUEST_FIELD);

            String transactionHeader =  context != null ? TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall()) : TransactionCorrelator.getDisablingCorrelationHeader();

            ReflectionUtility.invokeMethod(
                    outboundRequest, ADD_HEADER_METHOD, STRING_STRING_CLASS_ARRAY, new Object[]{"singularityheader",transactionHeader });

            logger.debugParams("Glue HTTP correlator - Added HTTP Header for transaction name [{}]", transactionHeader);

        }
        catch (Throwable e)
        {
            logger.warn("error adding http header in glue http transport :" + e.getMessage(), e);
        }

    }

    /**
     * Adds W3C trace headers to the outbound request; if the request field is null, nothing is
     * added.
     */
    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
            Object returnValue, TraceContext traceContext) {

        // this is an instance or subclass of electric.http.HTTPMessage
        Object httpMessage = invokedObject;

        if (httpMessage == null) {
            // this should never happen since this is an instance method call, but will sanity-check anyway
            return;
        }

        try {
            // the outbound request property
            final Object outboundRequest = ReflectionUtility.getFieldFromSpecifiedClass(
                    httpMessage.getClass(), httpMessage, OUTBOUND_REQUEST_FIELD);

            if (outboundRequest != null) {

                String headerValue = traceContext.getTraceparent();
                // A missing traceparent stops here, so tracestate is never sent without
                // traceparent; a null tracestate leaves only traceparent added.
                if (headerValue == null) {
                    return;
                }
                ReflectionUtility.invokeMethod(
                        outboundRequest, ADD_HEADER_METHOD, STRING_STRING_CLASS_ARRAY, new Object[]{"traceparent",headerValue });

                headerValue = traceContext.getTracestate();
                if (headerValue == null) {
                    return;
                }
                ReflectionUtility.invokeMethod(
                        outboundRequest, ADD_HEADER_METHOD, STRING_STRING_CLASS_ARRAY, new Object[]{"tracestate",headerValue });
            }
        }
        catch (ReflectionException e) {
            // Only ReflectionException is handled here; other runtime exceptions from the
            // reflective calls propagate to the caller.
            logger.warn("Error adding http header in glue http transport: " + e.getMessage(), e);
        }
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter()
    {
        return true;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

}
