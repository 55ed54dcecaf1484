/*
 * Wraps a Tibco message context and transport context so the agent can read the web service name,
 * WSDL port, operation, transport URL and SOAP action by reflection. The constructor resolves two
 * handles once: the soaplet from the message context and the inner transport context. Every getter
 * then reads from one of those handles. Each getter turns a null or empty lookup into a fixed
 * "Unresolved ..." placeholder, so callers get a non-null string from all of them except
 * getWSDLFile, which always throws.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Utility class to provide the Tibco SOAP Interceptor with the ability to
 * extract basic context information from the Tibco runtime
 */
public class TibcoSoapReflector implements IEndPointReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.TibcoSoapReflector");

    private static final String GET_SOAPLET_METHOD = "getSoaplet";

    private static final String OPERATION_NAME_FIELD = "operationName";
    /**
     * Dotted values here are paths handed to the recursive getter utility rather than single
     * member names, and GET_TRANSPORT_URL_METHOD even carries call syntax, so editing them means
     * editing the path string as a whole.
     */
    private static final String WSDL_PORT_FIELD = "endpoint.name";
    private static final String SERVICE_NAME_FIELD = "endpoint.service.a.localName";
    private static final String TRANSPORT_CONTEXT_FIELD = "mTransportContext";

    private static final String GET_SOAP_ACTION_METHOD = "getSoapAction";
    private static final String GET_TRANSPORT_URL_METHOD = "getTransportUri().toString()";

    /**
     * Placeholders returned by the getters in place of null or empty results.
     */
    private static final String UNKNOWN_WEB_SERVICE = "Unresolved Web Service";
    private static final String UNKNOWN_WSDL_PORT = "Unresolved WSDL Port";
    private static final String UNKNOWN_OPERATION = "Unresolved Operation Name";
    private static final String UNKNOWN_TRANSPORT_URL = "Unresolved Transport URL";
    private static final String UNKNOWN_SOAP_ACTION = "Unresolved Soap Action";

    private final Object tibcoSoaplet;
    private final Object tibcoTransportContext;

    /**
     * Lookup failures are logged and not thrown, so a reflector can always be built; a handle that
     * could not be resolved stays null and the getters that use it fall back to their
     * placeholders.
     */
    public TibcoSoapReflector(Object messageContext, Object transportContext) {
        Object tibcoSoapletTemp = null;
        Object tibcoTransportContextTemp = null;
        try {
            tibcoSoapletTemp = ReflectionUtility.invokeSimpleGetter(messageContext, GET_SOAPLET_METHOD);
        } catch (ReflectionException e) {
            // A warning is written only when isCached() is false on the exception.
            if (!e.isCached()) {
                logger.warn("error getting wsdl port " + e.getMessage(), e);
            }
        }
        tibcoTransportContextTemp = ReflectionUtility.invokeSimpleGetterRecursiveWithString(transportContext, TRANSPORT_CONTEXT_FIELD);
        if (tibcoTransportContextTemp == null) {
            logger.warn("Error getting wsdl port.");
        }

        // Both fields are final, so the results are collected in locals and assigned exactly once
        // after the lookups.
        tibcoSoaplet = tibcoSoapletTemp;
        tibcoTransportContext = tibcoTransportContextTemp;
    }

    @Override
    public String getWebServiceName() {
        String webServiceName = (String)ReflectionUtility.invokeSimpleGetterRecursiveWithString(tibcoSoaplet, SERVICE_NAME_FIELD);
        // Example: a lookup that returns "" yields "Unresolved Web Service" and a warning.
        if (webServiceName == null || webServiceName.length() == 0) {
            logger.warn("Error getting wsdl port.");
            return UNKNOWN_WEB_SERVICE;
        }
        return webServiceName;
    }

    @Override
    public String getWSDLPort() {
        String wsdlPort = (String)ReflectionUtility.invokeSimpleGetterRecursiveWithString(tibcoSoaplet, WSDL_PORT_FIELD);
        if (wsdlPort == null || wsdlPort.length() == 0) {
            logger.warn("Error getting wsdl port.");
            return UNKNOWN_WSDL_PORT;
        }
        return wsdlPort;
    }

    @Override
    public String getOperationName() {
        // Starts as "" so that a thrown ReflectionException falls through to the placeholder check
        // below instead of returning null.
        String operationName = "";

        try {
            // The operation name is read straight from a soaplet field, not through a getter like
            // the other values.
            operationName = (String)ReflectionUtility.getField(tibcoSoaplet, OPERATION_NAME_FIELD);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("error getting operation name" + e.getMessage(), e);
            }
        }

        if (operationName == null || operationName.length() == 0) {
            return UNKNOWN_OPERATION;
        }
        return operationName;
    }

    @Override
    public String getTransportURL() {
        String transportURL = (String)ReflectionUtility.invokeSimpleGetterRecursiveWithString(tibcoTransportContext, GET_TRANSPORT_URL_METHOD);

        if (transportURL == null || transportURL.length() == 0) {
            logger.warn("Error getting operation name.");
            return UNKNOWN_TRANSPORT_URL;
        }
        return transportURL;
    }

    @Override
    public String getWSDLFile() {
        // Always throws UnsupportedOperationException, so callers must not rely on a WSDL file for
        // this runtime.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSoapAction() {
        // Same "" start as getOperationName, so a failed call ends in UNKNOWN_SOAP_ACTION.
        String soapAction = "";
        try {
            // The SOAP action comes from the transport context, not from the soaplet.
            soapAction = (String)ReflectionUtility.invokeSimpleGetter(tibcoTransportContext, GET_SOAP_ACTION_METHOD);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("error getting wsdl port " + e.getMessage(), e);
            }
        }

        if (soapAction == null || soapAction.length() == 0) {
            return UNKNOWN_SOAP_ACTION;
        }
        return soapAction;
    }
}
