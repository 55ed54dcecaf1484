/*
 * Reads the operation name from an intercepted Axis call object by reflectively invoking its
 * getOperationName getter. Whatever comes back is converted to a String, and failures become an
 * empty string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.request;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class CallObjectReflector {

	private static final IADLogger logger =  ADLoggerFactory.getLogger("com.fenvetra.AxisCallObjectReflector");
    public static final String CALL_OBJECT_GET_OPERATION_NAME_METHOD = "getOperationName";
    /**
     * The call object as passed to the constructor; it is package-visible and not type-checked.
     */
    Object callObject = null;

    /**
     * Constructor
     * @param invokedObject
     */
    public CallObjectReflector(Object invokedObject) {
        this.callObject = invokedObject;
    }

    /**
     * @return the operation name, an empty string if it can not be obtained.
     */
    public String getOperationName(){
        try {
            // The getter's return type is not assumed to be String: the result is kept as an
            // Object and converted with String.valueOf, so a non-String value becomes its toString
            // form.
            Object operationName = ReflectionUtility.invokeSimpleGetter(callObject, CALL_OBJECT_GET_OPERATION_NAME_METHOD);
            
            // Both a null result and a reflection failure map to "", so this method never returns
            // null.
            if (operationName == null){
            	return "";
            }
            
            return String.valueOf(operationName);

        } catch (ReflectionException e) {
            if (!e.isCached()) {
            	logger.warn("error getting operation name" + e.getMessage(), e);
            }
            return "";
        }
    }
}
