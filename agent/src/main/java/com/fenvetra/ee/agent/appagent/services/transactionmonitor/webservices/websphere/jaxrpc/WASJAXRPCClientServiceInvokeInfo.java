package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebServiceInvokeInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.QNameUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Invoke info for a WebSphere JAX-RPC client call. Service name, URL and operation are read once,
 * when the object is built.
 */
public class WASJAXRPCClientServiceInvokeInfo extends AWebServiceInvokeInfo {

    static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.WASJAXRPCClientServiceInvokeInfo");

    /**
     * The MessageContext passed to the WebSphere JAX RPC Webservice invoke method.
     */
    Object messageContext = null;

    /**
     * The name of the web service.
     */
    String serviceName;

    /**
     * The url of the web service.
     */
    String serviceURL;

    /**
     * The name of the operation used in the invocation of the web service.
     */
    String operationName;

    protected WASJAXRPCClientServiceInvokeInfo(Object invokedObject, String className, String methodName,
                                               Object[] paramValues) {
        super(invokedObject, className, methodName, paramValues);
        // The first parameter must be the MessageContext. An empty array throws here, before any
        // reflection runs.
        messageContext = paramValues[0];
        try {

            // The reads run in order. If one fails, it and every later field stay null, and the
            // getters below then return null.
            serviceName = QNameUtil.getName(ReflectionUtility.invokeSimpleGetter(messageContext, "getWSDLService"));
            serviceURL = (String) ReflectionUtility.invokeSimpleGetter(messageContext, "getTargetEndpointAddress");
            operationName = (String) ReflectionUtility.invokeSimpleGetter(messageContext, "getWSDLOperation");

        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Get the Name of the web service being invoked.
     */
    public String getWebServiceName() {
        return serviceName;
    }

    /**
     * Get the url of the web service being invoked.
     */
    public String getServiceURL() {
        return serviceURL;
    }

    /**
     * Returns the name of the operation used in the invocation.
     */
    public String getOperationName() {
        return operationName;
    }

    public String toString() {
        return "WASJAXRPCClientServiceInvokeInfo{" + "messageContext=" + messageContext + ", serviceName='"
            + serviceName + '\'' + ", serviceURL='" + serviceURL + '\'' + ", operationName='" + operationName + '\''
            + '}';
    }
}
