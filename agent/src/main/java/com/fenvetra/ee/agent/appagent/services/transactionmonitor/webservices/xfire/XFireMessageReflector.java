/*
 * Reads endpoint details from an XFire message object by reflection, so no XFire classes are
 * linked at compile time. The service name and WSDL port both come from
 * message.getService().getName() through QNameUtil, and the port adds a fixed suffix. The
 * operation name comes from message.getExchange().getOperation().getName(). Each of these readers
 * catches ReflectionException and returns an empty string instead. Transport URL, WSDL file and
 * SOAP action are not supported and throw UnsupportedOperationException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.QNameUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class XFireMessageReflector implements IEndPointReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.XFireMessageReflector");

    /**
     * The wrapped message, set once in the constructor and read by every supported getter.
     */
    private Object messsage;
    public static  final String MESSAGE_GET_SERVICE_METHOD = "getService";
    public static final String MESSAGE_GET_EXCHANGE_METHOD = "getExchange";

    public static final String MESSAGE_EXCHANGE_GET_OPERATION_METHOD = "getOperation";

    public static final String GET_Q_NAME_METHOD = "getName";

    public static final String Q_NAME_GET_LOCAL_PART_METHOD = "getLocalPart";

    /**
     * Appended to the service name; for example, a service named Echo gives the port EchoHttpPort.
     */
    public static final String PORT_SUFFIX = "HttpPort";


    public XFireMessageReflector(Object messsage) {
        this.messsage = messsage;
    }

    public String getTransportURL() {
        // Always throws, so callers must not ask this reflector for a transport URL.
        throw new UnsupportedOperationException();
    }

    public String getWebServiceName() {
        try {
            final Object service = ReflectionUtility
                .invokeSimpleGetter(messsage, MESSAGE_GET_SERVICE_METHOD);
             Object qNameServiceName = ReflectionUtility
                .invokeSimpleGetter(service, GET_Q_NAME_METHOD);
            return QNameUtil.getName(qNameServiceName);
        } catch (ReflectionException e) {
            // Failures flagged as cached skip the warning. Either way the method returns an empty
            // string, never null.
            if (!e.isCached()) {
                logger.warn("error reading web service name" + e.getMessage(), e);
            }
        }
        return "";
    }

    public String getWSDLPort() {
        try {
            final Object service = ReflectionUtility
                .invokeSimpleGetter(messsage, MESSAGE_GET_SERVICE_METHOD);
             Object qNameServiceName = ReflectionUtility
                .invokeSimpleGetter(service, GET_Q_NAME_METHOD);
            return QNameUtil.getName(qNameServiceName)+PORT_SUFFIX;
        } catch (ReflectionException e) {
            // Same fallback as the service name: a cached failure is not logged, and the result is
            // an empty string, so no suffix is added.
            if (!e.isCached()) {
                logger.warn("Exception in getting WSDL Port ", e);
            }
        }
        return "";
    }

    public String getWSDLFile() {
        throw  new UnsupportedOperationException();
    }

    public String getOperationName() {
        try {
            Object messageExchange = ReflectionUtility
                .invokeSimpleGetter(messsage, MESSAGE_GET_EXCHANGE_METHOD);
            Object operationInfo = ReflectionUtility
                .invokeSimpleGetter(messageExchange, MESSAGE_EXCHANGE_GET_OPERATION_METHOD);
            // The result is cast directly to String, unlike the service name, which goes through
            // QNameUtil. A value of another type would raise a ClassCastException, which only
            // ReflectionException handling here does not catch.
            return (String) ReflectionUtility.invokeSimpleGetter(operationInfo,
                GET_Q_NAME_METHOD);

        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("error getting operation name"+e.getMessage(),e);
            }
        }
        return "";

    }

    public String getSoapAction() {
        throw new UnsupportedOperationException();
    }
}
