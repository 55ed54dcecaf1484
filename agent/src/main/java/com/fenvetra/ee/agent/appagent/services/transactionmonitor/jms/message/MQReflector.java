/*
 * Reads IBM MQ connection details and destination names from client objects by reflection. Host
 * and port come from a Hashtable reached through the getter path mgr.mqManCon.properties on the
 * destination object. When that path yields null, they fall back to static fields of
 * com.ibm.mq.MQEnvironment loaded through the given class loader. Destination-name lookup shares
 * two volatile flags across every call on the singleton, so one failure changes how all later
 * lookups behave. Reflection failures are logged only when the ReflectionException is not marked
 * as cached.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Hashtable;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MQReflector {
    /**
     * Debugging logger
     */
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.MQReflector");
    /**
     * Cleared when both name lookups fail. It is never set back to true, so from then on every
     * call returns "Unresolved Destination" without trying reflection.
     */
    private volatile boolean destinationNameAvailable = true;
    /**
     * Set the first time the field lookup yields null. After that, only the getName method is
     * tried.
     */
    private volatile boolean useMethodGetName = false;

    @Inject
    public MQReflector() {
    }

    public String getHostName(Object messageDestinationObj, ClassLoader loader) {
        Object hostName = null;
        // A null here covers both a missing link anywhere along the getter chain and a null
        // properties object. Either case switches the lookup to MQEnvironment.
        Object propertiesMap = ReflectionUtility.invokeSimpleGetterRecursiveWithString(messageDestinationObj, "mgr.mqManCon.properties");
        if (propertiesMap == null) {
            logger.debug("Using MQEnvironment class to fetch hostname");
            try {
                hostName = ReflectionUtility.getStaticField("com.ibm.mq.MQEnvironment", loader, "hostname");
            } catch (ReflectionException e) {
                if (!e.isCached()) {
                    logger.warn("Error in getting MQ Host name ", e);
                }
            }
        } else {
            //Get the hostName from Hashtable
            hostName = ((Hashtable) propertiesMap).get("hostname");
        }
        // Non-string values, such as an Integer, are turned into text with String.valueOf. An
        // empty string means neither source gave a host.
        return hostName != null ? String.valueOf(hostName) : "";
    }

    public String getPort(Object messageDestinationObj, ClassLoader loader) {
        Object port = null;
        Object propertiesMap = ReflectionUtility.invokeSimpleGetterRecursiveWithString(messageDestinationObj, "mgr.mqManCon.properties");
        if (propertiesMap == null) {
            logger.debug("Using MQEnvironment class to fetch port");
            try {
                port = ReflectionUtility.getStaticField("com.ibm.mq.MQEnvironment", loader, "port");
            } catch (ReflectionException e) {
                if (!e.isCached()) {
                    logger.warn("Error in getting MQ port ", e);
                }
            }
        } else {
            port = ((Hashtable) propertiesMap).get("port");
        }
        // The port falls back to "1414" when nothing is found. For example, if the MQEnvironment
        // read throws, port stays null and the method returns "1414".
        return port != null ? String.valueOf(port) : "1414";
    }

    public String getVersion(ClassLoader loader) {
        String MQversion = null;
        try {
            String className = "com.ibm.mq.MQEnvironment";
            // The cast picks String.valueOf(Object), so a null field value becomes the text
            // "null". Only a ReflectionException produces the empty string.
            MQversion = String.valueOf((Object) ReflectionUtility.getStaticField(className, loader, "version_notice"));
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Error in getting MQ Version ", e);
            }
            MQversion = "";
        }
        return MQversion;
    }

    public String getMQDestinationName(Object messageDestinationObj) {
        String destinationName = null;
        if (destinationNameAvailable) {
            if (!useMethodGetName) {
                destinationName = getNameFromField(messageDestinationObj, destinationName);
            }
            // This branch runs when the field is absent, its read fails, or it holds null. In each
            // case the switch to getName is permanent.
            if (destinationName == null) {
                useMethodGetName = true;
                destinationName = getNameFromMethod(messageDestinationObj, destinationName);
            }
        }
        if (destinationName == null) {
            destinationNameAvailable = false;
            destinationName = "Unresolved Destination";
        }
        //Remove qualifiers if available
        int index = destinationName.indexOf('/');
        // Only the part before the first '/' is kept. For example, "ORDERS.Q/extra" becomes
        // "ORDERS.Q".
        if (index != -1) {
            destinationName = destinationName.substring(0, index);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("MQ Destination name for  resolved to :" + destinationName);
        }
        // Trimming happens after the cut, so " ORDERS.Q /x" yields "ORDERS.Q".
        return destinationName.trim();
    }

    /**
     * The destinationName argument is returned unchanged when the field read throws.
     */
    private String getNameFromField(Object messageDestinationObj, String destinationName) {
        try {
            destinationName = (String) ReflectionUtility.getField(messageDestinationObj, "name", true);
        } catch (ReflectionException rEx) {
            if (!rEx.isCached()) {
                logger.warn("Error getting MQ destination name using public field 'name' from " + messageDestinationObj.getClass() + ", will attempt using getName method." + rEx);
            }
        }
        return destinationName;
    }

    private String getNameFromMethod(Object messageDestinationObj, String destinationName) {
        try {
            destinationName = (String) ReflectionUtility.invokeSimpleGetter(messageDestinationObj, "getName");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Error getting MQ destination name from " + messageDestinationObj.getClass() + ",  Error" + e);
            }
            // This disables lookups for every later destination, not just this object.
            destinationNameAvailable = false;
        }
        return destinationName;
    }
}
