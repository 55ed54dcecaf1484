package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Static cache that manages the mapping between interceptor class and the name the interceptor provides.
 * This allows us to keep things performant by avoiding reflective calls all the time, but instead, just
 * look for the name once, and cache it.
 */
public class InterceptorNameCache {

    /**
     * Keyed by interceptor class name. The initial capacity only sizes the map and does not limit
     * it.
     */
    private static ConcurrentHashMap<String, String> classNameToNameMap = new ConcurrentHashMap<String, String>(128);

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bci.InterceptorNameCache");

    /**
     * Retrieve the name of the interceptor, based on the class that is passed in. Uses an internal cache
     * to avoid reflection every time, but resolves the name of the interceptor from the interceptor class.
     */
    public static String getInterceptorName(Class<? extends AMethodInterceptor> interceptorClass) {
        // Reads without a lock; two threads may both build and store the name, which is harmless
        // because the last put wins.
        String name = classNameToNameMap.get(interceptorClass.getName());

        if (name != null) {
            return name;
        }

        try {
            // Needs a public no-argument constructor; the instance is made only to read its name
            // and is then dropped.
            AMethodInterceptor methInt = interceptorClass.newInstance();
            name = methInt.getName();
            classNameToNameMap.put(interceptorClass.getName(), name);
        }
        catch (Throwable t) {
            // Any failure, including an Error, falls back to the class name, which is cached so
            // the attempt is not repeated.
            logger.warn(t.getMessage(), t);
            name = interceptorClass.getName();
            classNameToNameMap.put(name, name);
        }

        return name;

    }
}
