/*
 * Detects OSB web service requests as transaction entry points, extending the generic web service
 * entry interceptor with OSB-specific header access. onMethodBeginTracked gates all work on
 * OSBWebServiceEntryConfiguration and returns null while detection is off. The overridden
 * readCorrelationHeader and readTraceContextHeader act only when no transaction is active yet.
 * Both take the inbound context from the second method parameter and reach the servlet request
 * stored in its opaque data map by reflection. They then hand the header values to the transaction
 * monitor. The SOAP payload reflector given to the base class is the injected OSBPayloadGenerator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OSBWebServiceEntryInterceptor extends AWebserviceEntryPointInterceptor
{

    private static final String INTERCEPTOR = "OSBWebServiceEntryInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.OSBWebServiceEntryInterceptor.ordinal();

    private static final String LOGGER_NAME = "com.fenvetra.OSB." + INTERCEPTOR;
    private final OSBPayloadGenerator payloadGenerator;
    private static final String NAME = "com.fenvetra.OSBWebServiceEntryInterceptor";
    private static final String DESCRIPTION = "entry.webservice." + NAME;


    private final ITransactionMonitor txMonitor;
    private final OSBWebServiceEntryConfiguration osbWebServiceEntryConfiguration;

    @Inject
    public OSBWebServiceEntryInterceptor(OSBPayloadGenerator osbPayloadGenerator,
                                         ATEPConstructorArgs args,
                                         OSBWebServiceEntryConfiguration osbWebServiceEntryConfiguration) {
        super(args);
        this.payloadGenerator = osbPayloadGenerator;
        // The transaction monitor is taken from the shared constructor args and kept for setting
        // up correlation and trace context from inbound headers.
        this.txMonitor = args.getTransactionMonitor();
        this.osbWebServiceEntryConfiguration = osbWebServiceEntryConfiguration;
    }

    public int getInterceptorId() {
        return ID;
    }


    @Override
    protected ISOAPPayloadGenerator getSOAPPayloadReflector() {
        return this.payloadGenerator;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription(){
        return DESCRIPTION;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject,
                                       String className,
                                       String methodName,
                                       Object[] paramValues,
                                       int transformationId)
    {
        // The flag is read on every call, so a change to the property takes effect on the next
        // intercepted call.
        if (osbWebServiceEntryConfiguration.isEnabled()) {
            return super.onMethodBeginTracked(invokedObject,
                                              className,
                                              methodName,
                                              paramValues,
                                              transformationId);
        }
        logger.trace("OSB WebService config is disabled, not detecting entry");
        return null;
    }

    @Override
    protected void readCorrelationHeader(IBTContext btContext,
                                         Object invokedObject,
                                         String className,
                                         String methodName,
                                         Object[] paramValues)
    {

        // Only read the header if transaction is null, ignoring case where possible
        // recursive call
        if (btContext.getCurrentTransaction() == null) {
            // The header stays null when the inbound context is missing or reflection fails, and
            // the emptiness check below treats both cases like an absent header.
            String header = null;
            try {
                // The second parameter is read as the inbound context whose opaque data holds the
                // servlet request.
                if (paramValues[1] != null){
                    header = getCorrelationHeader(paramValues[1]);
                }
                else{
                    logger.debug("inboundContext is null, unable to get correlation header");
                }
            }
            catch (ReflectionException e){
                // Failures flagged as cached are not logged, which keeps a lookup that keeps
                // failing from logging the same error on every request.
                if(!e.isCached()){
                    logger.debug("Unable to get correlation header", e);
                }
            }

            if (StringOperations.isNotEmpty(header)) {
                logger.traceParams("Correlation header found: {}", new Object[]{header});
                // Only a non-empty header reaches the transaction monitor; an empty string is
                // treated the same as no header.
                this.txMonitor.setUpCorrelationSelfCleanup(header);
            }
            else {
                logger.trace("Correlation header not found");
            }
        }
    }

    @Override
    protected void readTraceContextHeader(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues) {
        // read the trace context header only if there is no existing transaction
        if (btContext.getCurrentTransaction() != null) {
            return;
        }

        // The second parameter is again the inbound context; when it is null, no trace context is
        // set up.
        Object inboundContext = paramValues[1];
        if(inboundContext == null) {
            return;
        }
        
        try {
            String traceparentHeader = getTraceparentHeader(inboundContext);
            // Tracestate is fetched only after a non-empty traceparent is found, so a request
            // carrying tracestate alone sets up no trace context.
            if (StringOperations.isEmpty(traceparentHeader)) {
                return;
            }
            String tracestateHeader = getTracestateHeader(inboundContext);
            // Tracestate may still be null or empty here, and it is passed on as it is.
            this.txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Unable to get trace context headers", e);
            }
        }
    }

    /**
     * Gets correlation header from paramValues[1] via 3 calls inboundContext.getOpaqueData.get("javax.servlet.http.request").getHeader("singularityheader")
     * @param inboundContext inboundContext object
     * @return Correlation header value
     * @throws ReflectionException reflection exception thrown
     */
    protected String getCorrelationHeader(Object inboundContext) throws ReflectionException
    {
        return getHeader(inboundContext, "singularityheader");
    }

    protected String getTraceparentHeader(Object inboundContext) throws ReflectionException
    {
        return getHeader(inboundContext, "traceparent");
    }

    protected String getTracestateHeader(Object inboundContext) throws ReflectionException
    {
        return getHeader(inboundContext, "tracestate");
    }

    private String getHeader(Object inboundContext, String headerName)
            throws ReflectionException
    {
        // getOpaqueData is invoked reflectively, so a failure surfaces as ReflectionException to
        // the calling reader method, which logs it.
        Object opaqueMapObject = ReflectionUtility.invokeMethod(inboundContext, "getOpaqueData");
        // A null or non-Map result gives a null header rather than an exception.
        if(opaqueMapObject instanceof Map){
            Map opaqueMap = (Map) opaqueMapObject;
            // The servlet request is looked up under the key javax.servlet.http.request; without
            // it there is no header to read.
            Object request = opaqueMap.get("javax.servlet.http.request");
            if (request != null) {
                // RequestReflector reads the named header from the request object; for example,
                // getTraceparentHeader passes "traceparent" here.
                return RequestReflector.getInstance().getHeader(request, headerName);
            }

        }
        return null;
    }

    @Override
    public String getLoggerName() {
        return LOGGER_NAME;
    }
}
