/*
 * Server-side entry-point interceptor for CXF that plugs CXF pieces into its parent's generic
 * web-service entry-point logic. It supplies a shared CXFPayLoadGenerator for naming. From the
 * first intercepted parameter it reads incoming headers: a correlation header and the
 * traceparent/tracestate pair. Header reading walks the SOAP message's header list by reflection,
 * compares each header's name as produced by QNameUtil, and returns the matching header's text
 * content. A mismatch, a wrong message type or a reflection error yields null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.QNameUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.List;

/**
 * CXF Service specific subclass of the web service entry point interceptor that uses the
 * CXF specific payload generator and reads correlation headers from the SOAP message
 */
public class CXFServiceInterceptor extends AWebserviceEntryPointInterceptor {
    private static final int ID = FastInterceptorClassRegistry.Id.CXFServiceInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.CXFServiceInterceptor";
    private static final String DESCRIPTION = "entry.webservice.cxf.Service";
    private static final String APACHE_CXF_SOAP_MESSAGE_CLASS = "org.apache.cxf.binding.soap.SoapMessage";
    /**
     * The generator is static, so every instance hands out the same generator and therefore reads
     * the same segment count.
     */
    private static CXFPayLoadGenerator payLoadGenerator = new CXFPayLoadGenerator();

    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected ISOAPPayloadGenerator getSOAPPayloadReflector() {
        return payLoadGenerator;
    }
    @Override
    protected void readCorrelationHeader(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues) {
        // The first parameter is taken as the message passed to handleMessage; a null message
        // means no header is read.
        Object soapMessage = paramValues[0];
        if (soapMessage == null) {
            return;
        }
        String correlationHeader = getHeader(soapMessage, "singularityheader");
        // Only a non-empty value is stored, so a missing header leaves the correlation setting
        // untouched.
        if (StringOperations.isNotEmpty(correlationHeader)) {
            TransactionMonitoringService.getTransactionMonitor().getBTContext().setCorrelationHeader(correlationHeader);
            logger.debugParams("Set correlation header {}", new Object[]{correlationHeader});
        }
    }

    @Override
    protected void readTraceContextHeader(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues) {
        Object soapMessage = paramValues[0];
        if (soapMessage == null) {
            return;
        }

        String traceparentHeader = getHeader(soapMessage, "traceparent");
        // Without traceparent nothing is set up. tracestate is optional and is passed on as null
        // when it is absent.
        if (StringOperations.isEmpty(traceparentHeader)) {
            return;
        }
        String tracestateHeader = getHeader(soapMessage, "tracestate");
        TransactionMonitoringService.getTransactionMonitor().setUpTraceContext(traceparentHeader, tracestateHeader);
    }

    private String getHeader(Object soapMessage, String headerName) {
        try {
            // Only a message whose class name equals the SOAP message class, ignoring case, is
            // read; subclasses and other message types give null.
            if (!StringOperations.eqIgnoresCase(APACHE_CXF_SOAP_MESSAGE_CLASS, soapMessage.getClass().getName())) {
                return null;
            }

            final Object headers = ReflectionUtility.invokeSimpleGetter(soapMessage, CXFMessageReflector.SOAP_MESSAGE_GET_HEADERS_METHOD);
            if (headers == null) {
                return null;
            }
            final List headerList = (List) headers;
            logger.debugParams("Found SOAP Headers Size [{}]", new Object[]{headerList.size()});
            // The loop returns on the first header whose name matches exactly, case included, so
            // later headers with the same name are never read.
            for (int i = 0; i < headerList.size(); i++) {
                final Object header = headerList.get(i);
                if (header == null) {
                    continue;
                }

                final Object name = ReflectionUtility.invokeSimpleGetter(header, CXFMessageReflector.HEADER_GET_NAME_METHOD);
                final String matchName = QNameUtil.getName(name);
                logger.debugParams("Matching SOAP Header {}", new Object[]{matchName});

                if (StringOperations.isNotEmpty(matchName) && headerName.equals(matchName)) {
                    final Object headerObj = ReflectionUtility.invokeMethod(header, CXFMessageReflector.HEADER_GET_OBJECT_METHOD);
                    logger.debugParams("Header object type [{}]", new Object[]{headerObj.getClass().getName()});
                    // The header's payload object is asked reflectively for its text content, and
                    // the result is cast to String.
                    final String headerValue = (String)ReflectionUtility.invokeMethod(headerObj, "getTextContent");
                    return headerValue;
                }
            }
        } catch (ReflectionException e) {
            // Reflection errors flagged as cached are not logged. Either way the method falls
            // through to return null.
            if (!e.isCached()) {
                logger.error("Error in getting SOAP headers ", e);
            }
        }
        return null;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
    
    @Override
	public String getLoggerName() {
		return "com.fenvetra.tm.ws.CXFServiceInterceptor";
	}

}
