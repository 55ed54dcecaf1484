/*
 * Adapts a Micronaut Netty HTTP request, held as a plain Object, to OtelPropagator so trace
 * context can be read from its headers. Only reading works: get walks getHeaders, then
 * getNettyHeaders, then get(key) by reflection, while set and keys do nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import javax.annotation.Nullable;

public class MicronautNettyHttpRequestPropagator implements OtelPropagator<Object>{
    private static final IADLogger logger = ADLoggerFactory
		.getLogger("com.fenvetra.OpenTelemetry.MicronautNettyHttpRequestPropagator");
    private final Object micronautNettyHttpRequest;
    
    public MicronautNettyHttpRequestPropagator(Object micronautNettyHttpRequest) {
        this.micronautNettyHttpRequest = micronautNettyHttpRequest;

    }

    @Override
    public Object getCarrier(){
        return micronautNettyHttpRequest;
    }

    @Override
    public void set(Object micronautNettyHttpRequest, String key, String value){
	// No-op
    }

    @Override
    public Iterable<String> keys(Object carrier) {
	// No-op
	return null;
    }

    @Override @Nullable 
    public String get(@Nullable Object micronautNettyHttpRequest, String key) {
    	Object result = null;
    	if (micronautNettyHttpRequest != null) {
    		try {
     			result = ReflectionUtility.invokeMethod(micronautNettyHttpRequest, "getHeaders");
      			Class<?>[] paramClz = Types.STRING_CLASS_ARRAY;
      			Object[] param = new Object [1];
      			param[0] = key;
           	        result = ReflectionUtility.invokeMethod(result, "getNettyHeaders");
      			result = ReflectionUtility.invokeMethod(result,"get",paramClz,param);
    		} catch(ReflectionException e) {
    			if (!e.isCached()) {
    				logger.debug("Unable to get header due to " + e);
    			}
    		}
       	}
    	
    	if (result == null) {
    		return null;
    	}
    	return String.valueOf(result);
    }
}
