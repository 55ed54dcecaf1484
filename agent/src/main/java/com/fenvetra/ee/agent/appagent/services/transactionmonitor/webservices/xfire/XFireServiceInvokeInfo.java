/*
 * Captures the operation name, service name and target namespace of an XFire call once, in the
 * constructor, by reflecting on the operation object in paramValues[0]. The getters only return
 * these stored values. The service name comes from
 * operationInfo.getService().getService().getSimpleName(), and the URL from the same path ending
 * in getTargetNamespace. getActionName always returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IWebServiceInvokeInfo;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Provides an implementation of {@link IWebServiceInvokeInfo}.
 * Data is extracted at the time of object construction.
 */
public class XFireServiceInvokeInfo implements IWebServiceInvokeInfo {

    public static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.XFireServiceInvokeInfo");

    private String webServiceName;

    private String serviceURL;

    private String operationName;

    /**
     * Each getter is called on the previous result, so this reads getService twice before
     * getSimpleName.
     */
    private final static String[] SERVICE_NAME_GETTER_SEQUENCE = {"getService",
                                                                "getService",
                                                                "getSimpleName"};

    private final static String[] SERVICE_URL_GETTER_SEQUENCE = {"getService",
                                                                 "getService",
                                                                 "getTargetNamespace"};

    public XFireServiceInvokeInfo(final Object[] paramValues) {
        // Any exception is caught, including a null or empty paramValues, a failed reflective call
        // or a wrong cast. Fields assigned before the failure keep their values and later ones
        // stay null, so every getter may return null.
        try {
            // Get the Operation name
            Object operationInfo = paramValues[0];
            // Assumes the operation's getName returns a String; any other type ends up in the
            // catch block below.
            operationName = (String) ReflectionUtility.invokeSimpleGetter(
                    operationInfo, "getName");
            if (logger.isDebugEnabled()) {
                logger.debug("operation name obtained" + operationName);
            }
            // Get the Service name
            webServiceName = (String) ReflectionUtility
                    .invokeSimpleGetterRecursive(operationInfo,
                            SERVICE_NAME_GETTER_SEQUENCE);
            if (logger.isDebugEnabled()) {
                logger.debug("web service name obtained" + webServiceName);
            }

            // Get the service URL
            serviceURL = (String) ReflectionUtility
                    .invokeSimpleGetterRecursive(operationInfo,
                            SERVICE_URL_GETTER_SEQUENCE);
            if (logger.isDebugEnabled()) {
                logger.debug("service URL obtained" + serviceURL);
            }

        } catch (Exception e) {
            // The error goes to the agent console as a stack trace and also to the logger as a
            // warning.
            e.printStackTrace(Console.out());
            logger.warn("Error getting XFire web service invoke info", e);
        }
    }

    public String getWebServiceName() {
        return webServiceName;
    }

    public String getServiceURL() {
        return serviceURL;
    }

    public String getOperationName() {
        return operationName;
    }
    
    public String getActionName() {
        return null;
    }
}
