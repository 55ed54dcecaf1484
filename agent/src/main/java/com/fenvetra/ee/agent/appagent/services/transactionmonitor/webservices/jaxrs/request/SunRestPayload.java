/*
 * Variant of RestPayload for the com.sun.jersey layout. The HTTP method comes from the second
 * argument's request, and the method object from the invoked object's method member. The REST
 * method's arguments come from a getParams call whose parameter type, HttpContext, is loaded from
 * the invoked object's class loader.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

public class SunRestPayload extends RestPayload {

    public static final String COM_SUN_JERSEY_API_CORE_HTTP_CONTEXT = "com.sun.jersey.api.core.HttpContext";
    private static final Object NULL_MARKER = new Object();
    /**
     * Maps each class loader to its loaded HttpContext class, or to NULL_MARKER when loading
     * returned null. Keys and values are weak references, so an entry does not keep a class loader
     * from being collected.
     */
    private static final AdaptableConcurrentHashMap<ClassLoader, Object> classCache = new AdaptableConcurrentHashMap<ClassLoader, Object>(AdaptableConcurrentHashMap.ReferenceType.WEAK, AdaptableConcurrentHashMap.ReferenceType.WEAK);

    public String getHttpMethod() {
        if(this.httpMethod == null){
            Object method = ReflectionUtility.invokeSimpleGetterRecursiveWithString(this.paramValues[1], "getRequest().getMethod()");
            if(method == null){
                logger.debug("Could not retrieve HTTP Method");
            } else {
                this.httpMethod = method.toString();
            }
        }

        return httpMethod;
    }

    protected Object getMethodObj() {
        return ReflectionUtility.invokeSimpleGetterRecursiveWithString(this.invokedObject, "method");
    }
    
    protected Object _retrieveParamValues() throws ReflectionException{
    	 // Does nothing and returns null when the second argument is null.
    	 if(this.paramValues[1] != null) {
             ClassLoader jaxrsClassLoader = this.invokedObject.getClass().getClassLoader();
             Object clazz = classCache.get(jaxrsClassLoader);
             if(clazz == null){
                 try {
                     // A ClassNotFoundException is not cached; it is rethrown as a
                     // ReflectionException, and the load is attempted again on the next call.
                     clazz = ReflectionUtility.classForName(COM_SUN_JERSEY_API_CORE_HTTP_CONTEXT, true, jaxrsClassLoader);
                     if(clazz != null){
                         classCache.put(jaxrsClassLoader, clazz);
                     } else {
                         classCache.put(jaxrsClassLoader, NULL_MARKER);
                     }
                 } catch (ClassNotFoundException e) {
                     throw new ReflectionException("Could not find class", e);
                 }
             }

             if(clazz != null && clazz != NULL_MARKER){
                 return ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(this.invokedObject.getClass().getSuperclass(), this.invokedObject,
                         "getParams", new Class[]{(Class) clazz}, new Object[]{this.paramValues[1]});
             }
        }
    	 return null;
    }
}
