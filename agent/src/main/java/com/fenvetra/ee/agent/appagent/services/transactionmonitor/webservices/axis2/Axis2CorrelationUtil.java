/*
 * Reads tracing and correlation headers from an Axis2 message context by reflection. Each public
 * reader passes a header name and a prebuilt argument array to readHeaderFromMessageContext. That
 * method first asks the context for a local property. Only if this yields null or fails does it
 * scan the SOAP envelope's header elements for one whose local name equals the header name.
 * Reflection failures in either step are logged at debug level and swallowed, so the caller gets
 * null when the header cannot be found.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import java.util.Iterator;

public class Axis2CorrelationUtil {
	
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.SoapCorrelation.Axis2CorrelationUtil");
	private static final String SOAP_GET_ENVELOPE_METHOD = "getEnvelope";
	private static final String ENVELOPE_GET_HEADER_METHOD = "getHeader";
	private static final String HEADER_GET_CHILD_ELEMENTS_METHOD = "getChildElements";
	private static final String HEADER_ELEMENT_GET_TEXT_METHOD = "getText";
	
	/**
	 * Applied in order to each header element, getQName and then getLocalPart on its result, to
	 * give the element's local name without its namespace.
	 */
	private static final String[] HEADER_NAME_GETTER_CHAIN = { "getQName", "getLocalPart"};

    public static String readCorrelationHeaderFromMessageContext(Object messageContext){
    	return readHeaderFromMessageContext(messageContext, "singularityheader", CorrelationHeader.getCorrelationHeaderObjectArray());
    }
    
    public static String readTraceparentHeaderFromMessageContext(Object messageContext) {
    	return readHeaderFromMessageContext(messageContext, "traceparent", TraceContext.TRACEPARENT_HEADER_OBJECT_ARRAY);
    }
    
    public static String readTracestateHeaderFromMessageContext(Object messageContext) {
    	return readHeaderFromMessageContext(messageContext, "tracestate", TraceContext.TRACESTATE_HEADER_OBJECT_ARRAY);
    }
    
    /**
     * headerArray is the single argument passed to getLocalProperty(String), while headerName is
     * matched against the local names of SOAP header elements in the envelope.
     */
    public static String readHeaderFromMessageContext(Object messageContext, String headerName, Object[] headerArray) {
        String header = null;

        // read the header from the message context's local properties first
        try {
            header = (String)ReflectionUtility.invokeMethod(messageContext, Axis2Constants.GET_LOCAL_PROPERTY_METHOD_NAME,
                    Types.STRING_CLASS_ARRAY, headerArray);
        } catch (ReflectionException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Reflection exception when looking for header, trying to look up in soap envelope", e);
            }
        }

        // fall back to looking up the header in the soap envelope
        if (header == null) {
            try {
                header = readHeaderValueFromEnvelope(messageContext, headerName);
            } catch (ReflectionException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Reflection exception when looking for header from soap envelope", e);
                }
            }
        }

        return header;
    }

    /**
     * Walks the context to getEnvelope, then getHeader, then getChildElements, and returns null as
     * soon as the context, envelope or header is null. It returns the text of the first matching
     * element whose text is non-null. A match with null text is skipped and the scan continues, so
     * a later element with the same name can still supply the value.
     */
    private static String readHeaderValueFromEnvelope(Object soapMessageContext, String header)
            throws ReflectionException {
        if (soapMessageContext == null) {
            logger.debug("Axis 2.0 message context is null, therefore cannot read the header.");
            return null;
        }

        Object envelope = ReflectionUtility.invokeSimpleGetter(soapMessageContext, SOAP_GET_ENVELOPE_METHOD);

        if (envelope == null) {
            logger.debugParams(
                    "Envelope for soap message context {} is null, therefore cannot read header.",
                    new Object[]{soapMessageContext});
            return null;
        }
        Object soapHeader = ReflectionUtility.invokeSimpleGetter(envelope, ENVELOPE_GET_HEADER_METHOD);
        
        if (soapHeader == null) {
            logger.debugParams(
                    "Soap header for envelope {} is null, therefore cannot read header.",
                    new Object[]{envelope});
            return null;
        }

        // The result is cast to a raw Iterator, so each header element is handled as a plain
        // Object and inspected only through reflection.
        Iterator iterator = (Iterator)ReflectionUtility.invokeMethod(soapHeader, HEADER_GET_CHILD_ELEMENTS_METHOD);
        while (iterator.hasNext()) {
        	Object soapHeaderElement = iterator.next();
        	// The comparison with equals is case-sensitive: an element named Traceparent would not
        	// match a lookup for traceparent.
        	String headerName = (String) ReflectionUtility.invokeSimpleGetterRecursive(soapHeaderElement, HEADER_NAME_GETTER_CHAIN);
        	if (headerName != null && headerName.equals(header)) {
                String value = (String) ReflectionUtility.invokeMethod(soapHeaderElement, HEADER_ELEMENT_GET_TEXT_METHOD);
                logger.debugParams("Header read {}", new Object[]{soapHeaderElement});
                if (value != null) {
                    return value;
                }
        	}
        	else {
        		logger.traceParams("Header name is {}", new Object[]{header == null ? "null" : headerName});
        	}
        }
        return null;
    }
}
