/*
 * Adds and reads trace headers on a Spring RMI invocation object through its "attributes" map,
 * which is reached by reflection. When that map is present, set puts the value into it directly.
 * When the map is null, set calls addAttribute(String, Serializable) on the invocation instead.
 * get reads the same map and turns the stored value into a String. keys always returns null.
 * getCarrier returns the constructor's object, while set and get act on the object they are given.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import java.util.Map;

import javax.annotation.Nullable;

public class SpringRMIRequestPropagator implements OtelPropagator<Object> {
	
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.SpringRMIRequestPropagator");
	private Object rmiRequestObject;
	
	public SpringRMIRequestPropagator(Object rmiRequestObject) {
		this.rmiRequestObject = rmiRequestObject;
	}
	
	@Override
	public Object getCarrier() {
		return rmiRequestObject;
	}
	
    @Override
    public void set(Object invocation, String key, String value) {
        // A null invocation is skipped with a debug log rather than failing the call.
        if (invocation == null) {
              logger.debugParams("Failed to add header [{}] on Spring RMI call because invocation object was null", new Object[] {key});
            return;
        }

        try {
            Map attributesMap = (Map) ReflectionUtility.getField(invocation, "attributes", true);
            if(attributesMap == null) {
                // The map is not created here; a null map is handed to the invocation's own
                // addAttribute method.
                ReflectionUtility.invokeMethod(invocation, "addAttribute", Types.STRING_AND_SERIALIZABLE, new Object[] {key, value});
                logger.debugParams("Header {} added to outgoing Spring RMI call using addAttribute() technique", new Object[] {value});
            }
            else {
                // A put replaces any earlier value stored under the same key.
                attributesMap.put(key, value);
                logger.debugParams("Header {} added to outgoing Spring RMI call using map.put() technique", new Object[] {value});

            }
              
        } catch (ReflectionException e) {
        	// A reflection failure leaves the call without the header and logs at debug level
        	// only.
        	logger.debug("Unable to add header");
        }

    }

    @Override
    public Iterable<String> keys(Object carrier) {
        return null;
    }

    @Nullable
    @Override
    public String get(@Nullable Object httpUriRequest, String key) {
      
        // This stays null for a null request, so the method returns null.
        Object result = null;
        
        if(httpUriRequest != null) {
            try {
                // Preset to "" so that a reflection failure or a null map returns "" instead of
                // null. A map lacking the key sets this back to null.
                result = "";
                Map attributesMap = (Map) ReflectionUtility.getField(httpUriRequest, "attributes", true);
                
                if(attributesMap != null) {
                    result = attributesMap.get(key);
                    logger.debugParams("Header {} from incoming Spring RMI call is {}.", new Object[] {key, result});
                }
            }
            catch (ReflectionException e) {
                logger.debug("Unable to get header");
            }
        }

        if(result == null) {
            return null;
        }
        
        // Non-String attribute values are converted, e.g. an Integer 5 becomes "5".
        return String.valueOf(result);
    }
}
