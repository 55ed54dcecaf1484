/*
 * Walks a JBoss web service invocation by reflection to obtain the operation name and the service
 * name for the endpoint reflector interface. A caller first passes the invocation to
 * setInvocationObject, then calls populateServiceProperties once. After that the two getters
 * return the results, or the default names if the walk failed. The WSDL port, transport URL, WSDL
 * file and SOAP action accessors all throw UnsupportedOperationException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jboss.ws;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.QNameUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

/**
 * Extracts the service name from a JBoss web service endpoint method invokation
 */
public class JBossWSMessageReflector implements IEndPointReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JBossWSMessageReflector");

    public static final String SOAP_MESSAGE_ENDPOINT_METADATA_GET_METHOD = "getEndpointMetaData";
    public static final String ENDPOINT_GET_SERVICE_METADATA_GET_METHOD = "getServiceMetaData";
    public static final String SERVICE_METADATA_GET_SERVICE_NAME_METHOD = "getServiceName";

    public static final String GET_INVOCATION_CONTEXT_METHOD = "getInvocationContext";
    public static final String ENDPOINT_INVOCATION_CLASS_NAME = "org.jboss.ws.core.EndpointInvocation";
    public static final String GET_ATTACHMENT_METHOD = "getAttachment";
    public static final String GET_OPERATION_META_DATA_METHOD = "getOperationMetaData";
    public static final String GET_Q_NAME_METHOD = "getQName";

    /**
     * The default names stay in place whenever the reflective walk fails before the matching
     * assignment.
     */
    private String serviceName = "Unknown_JBoss_Service";
    private String operationName = "unknown_operation";
    /**
     * Held only between setInvocationObject and populateServiceProperties; the finally block
     * clears it.
     */
    private Object invocation;

    /**
     * Sets the method invocation to use for extracting service name information
     *
     * @param invocation
     */
    public void setInvocationObject(Object invocation) {
        this.invocation = invocation;
    }

    /**
     * Populates the internal fields of this from the properties of the method invocation
     */
    public void populateServiceProperties() {
        try {
            // invocation -> invocation context -> EndpointInvocation attachment -> operation metadata
            // (operation name) -> endpoint metadata -> service metadata -> service name
            Object invocationContext = ReflectionUtility.invokeSimpleGetter(invocation, GET_INVOCATION_CONTEXT_METHOD);

            // The EndpointInvocation class is resolved through the invocation context's own class
            // loader rather than the agent's, and used as the attachment key.
            Class endpointInvocationClass = loadEndpointInvocationClass(invocationContext);
            // getAttachment is called with a Class parameter type, looking up the attachment
            // stored under that class.
            Object endpointInvocation = ReflectionUtility.invokeMethod(invocationContext, GET_ATTACHMENT_METHOD, Types.CLASS_CLASS_ARRAY, new Object[]{endpointInvocationClass});
            Object endpointMetaData = ReflectionUtility.invokeSimpleGetter(endpointInvocation, GET_OPERATION_META_DATA_METHOD);
            // The operation name is stored before the service walk, so a later failure keeps the
            // real operation name with the default service name.
            operationName = QNameUtil.getName(ReflectionUtility.invokeSimpleGetter(endpointMetaData, GET_Q_NAME_METHOD));

            Object serverEndPointMetaData = ReflectionUtility.invokeSimpleGetter(endpointMetaData, SOAP_MESSAGE_ENDPOINT_METADATA_GET_METHOD);
            Object serviceMetaData = ReflectionUtility.invokeSimpleGetter(serverEndPointMetaData, ENDPOINT_GET_SERVICE_METADATA_GET_METHOD);
            Object serviceQName = ReflectionUtility.invokeSimpleGetter(serviceMetaData, SERVICE_METADATA_GET_SERVICE_NAME_METHOD);
            serviceName = QNameUtil.getName(serviceQName);

        } catch (Exception e) {
            // Any exception is logged as a warning and not rethrown; fields keep whatever was
            // assigned before the failure.
            logger.warn("Error in jboss webservice message reflection", e);
        } finally {
            // remove reference to Invocation object
            invocation = null;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(" JBoss Webservice serviceName '" + serviceName + "', operatioName '" + operationName + "'");
        }

    }

    /**
     * Protected so a subclass can supply the class differently; a ClassNotFoundException here is
     * caught by populateServiceProperties.
     */
    protected Class loadEndpointInvocationClass(Object invocationContext) throws ClassNotFoundException {
        return invocationContext.getClass().getClassLoader().loadClass(ENDPOINT_INVOCATION_CLASS_NAME);
    }

    public String getWebServiceName() {
        return serviceName;
    }

    public String getOperationName() {
        return operationName;
    }

    /**
     * The four accessors from here on throw UnsupportedOperationException.
     */
    public String getWSDLPort() {
        throw new UnsupportedOperationException();
    }

    public String getTransportURL() {
        throw new UnsupportedOperationException();
    }

    public String getWSDLFile() {
        throw new UnsupportedOperationException();
    }

    public String getSoapAction() {
        throw new UnsupportedOperationException();
    }

}
