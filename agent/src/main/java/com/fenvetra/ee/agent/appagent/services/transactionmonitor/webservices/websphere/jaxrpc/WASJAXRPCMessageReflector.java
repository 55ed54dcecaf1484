/*
 * Reads web service name, WSDL port and operation name from a WebSphere JAX-RPC message object by
 * calling its getters through reflection. The service and port getters return qualified names that
 * QNameUtil turns into strings, while the operation getter's result is cast straight to String.
 * Each of these three methods catches ReflectionException, logs it at warn level unless it is
 * flagged as cached, and returns an empty string. Callers therefore receive "" instead of an
 * exception. Transport URL, WSDL file and SOAP action are always null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.QNameUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class WASJAXRPCMessageReflector implements IEndPointReflector{
    public static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.WASJAXRPCMessageReflector");
    public static final String Q_NAME_GET_LOCAL_PART_METHOD = "getLocalPart";
    public static final String MESSAGE_GET_WSDL_SERVICE_GET_METHOD = "getWSDLService";
    public static final String MESSAGE_GET_WSDL_PORT_METHOD = "getWSDLPort";
    public static final String MESSAGE_GET_OPERATION_NAME = "getWSDLOperation";
    /**
     * The message is fixed at construction, and every getter reflects on it afresh; no result is
     * kept between calls.
     */
    private Object message;

    public WASJAXRPCMessageReflector(Object message) {
            this.message = message;
    }

    public String getWebServiceName() {
        try {
            Object qNameWS = ReflectionUtility.invokeSimpleGetter(message,MESSAGE_GET_WSDL_SERVICE_GET_METHOD);
            return QNameUtil.getName(qNameWS);
        } catch (ReflectionException e) {
            if (!e.isCached()){
                logger.warn("error getting web service name" + e.getMessage(), e);
            }
            // An empty string, not null, marks a failed lookup, so callers cannot tell a failure
            // from a service whose name is empty.
            return "";
        }
    }

    public String getWSDLPort() {
        try {
            Object qNameWSPort = ReflectionUtility.invokeSimpleGetter(message,MESSAGE_GET_WSDL_PORT_METHOD);
            return QNameUtil.getName(qNameWSPort);
        } catch (ReflectionException e) {
            if (!e.isCached()){
                logger.warn("error getting port name" + e.getMessage(), e);
            }
            return "";
        }
    }

    @Override
    public String getOperationName() {
        try {
            // Unlike the two methods above, no QNameUtil conversion is applied here; the reflected
            // value is expected to already be a String.
            return (String)ReflectionUtility.invokeSimpleGetter(message, MESSAGE_GET_OPERATION_NAME);
        } catch (ReflectionException e) {
            if (!e.isCached()){
                logger.warn("error getting port name" + e.getMessage(), e);
            }
            return "";
        }
    }

    public String getTransportURL() {
        return null;
    }

    public String getWSDLFile() {
        return null;
    }

    public String getSoapAction() {
        return null;
    }
}
