/*
 * Wraps the arguments of an intercepted JAX-RS invocation and reads request details from them by
 * reflection rather than through typed Jersey calls. init() stores the invoked object and its
 * arguments and picks out the request object. Each getter then computes its value on first use and
 * caches it in a field, with null meaning not yet found, so a failed lookup is tried again on the
 * next call. reset() clears the cached values for reuse, and subclasses override the lookups for
 * other Jersey layouts.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.reflect.Method;
import java.net.URI;

public class RestPayload extends AMatchPointPayload {
    protected static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.RestPayload");
    /**
     * Empty parameter-type and argument arrays, used to call a declared method that takes no
     * arguments.
     */
    private static final Class[] EMPTY_ARRAY = new Class[0];
    /**
     * Class name compared against the sole argument to detect the single-ContainerRequest layout.
     */
    private static final String CONTAINER_REQUEST = "org.glassfish.jersey.server.ContainerRequest";

    //TODO Determine if all of these need to be stored or if they can be dynamically computed
    protected String restHost, restPort, httpMethod, restURI, resourceClassName, resourceMethodName, classAnnotationPath, methodAnnotationPath;
    /**
     * invokedObject and paramValues are the raw inputs given to init(). requestObject is derived
     * from them there and is the target of the host, port, HTTP method and URI lookups.
     */
    protected Object invokedObject, requestObject;
    protected Object[] paramValues;
    /**
     * Arguments of the REST method itself. They are fetched lazily and are separate from
     * paramValues.
     */
    protected Object[] methodParamValues;

    /**
     * Setting these fields to null makes each lazy getter look its value up again after the next
     * init().
     */
    public void reset() {
        this.restHost = null;
        this.restPort = null;
        this.httpMethod = null;
        this.restURI = null;
        this.resourceClassName = null;
        this.resourceMethodName = null;
        this.classAnnotationPath = null;
        this.methodAnnotationPath = null;
        this.invokedObject = null;
        this.paramValues = null;
        this.methodParamValues = null;
    }

    /**
     * Where the request object sits depends on the argument layout. With two or more arguments it
     * is the second one. With one argument of the ContainerRequest class it is that argument.
     * Otherwise it is read from the first argument's request() method. Returns this so the call
     * can be chained.
     */
    public IMatchPointPayload init(Object invokedObject, Object[] paramValues)
    {
        this.paramValues = paramValues;
        this.invokedObject = invokedObject;
        try {
            if(paramValues == null){
                logger.debug("No params found, JaxRs entry will not work");
            } else if(paramValues.length >= 2){
                this.requestObject = paramValues[1];    
            } else if(paramValues.length >= 1 && StringOperations.eqOrNull(paramValues[0].getClass().getName(), CONTAINER_REQUEST)) {
            	this.requestObject = paramValues[0];
            	logger.traceParams("For GlassFishJerseyInterceptor, paramValue is of type {}", new Object[]{paramValues[0]});
            }
            else {
            	this.requestObject = ReflectionUtility.invokeMethod(paramValues[0], "request");
            	logger.traceParams("For GlassFishJerseyInterceptor, paramValue is of type {}", new Object[]{paramValues[0]});
            }
        } catch (ReflectionException e) {
            // Logged only when the exception does not report isCached(); otherwise it is dropped
            // without a log.
            if(!e.isCached()){
                logger.debug("Could not retrieve request object", e);
            }
        }
        return this;
    }

    public String getRestHost() {
        // Host and port are filled together by setHostPort(), so calling either getter fills both.
        if(this.restHost == null){
            setHostPort();
        }
        return restHost;
    }

    public String getRestPort() {
        if(this.restPort == null){
            setHostPort();
        }
        return restPort;
    }

    public String getHttpMethod() {
        if(this.httpMethod == null) {
            Object method = null;
            try {
                method = ReflectionUtility.invokeMethod(this.requestObject, "getMethod");
            } catch (ReflectionException e) {
                logger.debug("Could not retrieve HTTP Method", e);
            }

            // A null result leaves httpMethod null, so the reflective call is repeated the next
            // time the method is asked for.
            if(method != null) {
                this.httpMethod = method.toString();
            }
        }
        return this.httpMethod;
    }

    public Object[] getMethodParamValues() {
        if(this.methodParamValues == null) {
            try {
                Object retrieved = _retrieveParamValues();
                // Only an Object[] result is cached. Null or any other type leaves the field null,
                // so the lookup runs again next time.
                if (retrieved instanceof Object[]) {
                    this.methodParamValues = (Object[]) retrieved;
                }
            } catch (ReflectionException e){
                logger.debug("Could not retrieve parameters passed to REST method", e);
            }
        }
        return this.methodParamValues;
    }

    /**
     * Reads the REST method's arguments from the invoked object's dispatcher field by calling
     * getParamValues declared on the dispatcher's superclass. It first tries that method with no
     * arguments. If that throws, it tries again with the request object as the only argument,
     * typed by its runtime class. Returns null when there is no dispatcher, and an exception from
     * the second attempt reaches the caller.
     */
    protected Object _retrieveParamValues() throws ReflectionException {
        // parameters read through the invoked object's dispatcher
        Object dispatcher = ReflectionUtility.getField(this.invokedObject, "dispatcher");
        if(dispatcher != null) {
            try {
            	return ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(dispatcher.getClass().getSuperclass(),
                        dispatcher, "getParamValues", EMPTY_ARRAY, EMPTY_ARRAY);
            }
            catch(ReflectionException e) {
            	logger.debug("Trying one param method");
            	return ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(dispatcher.getClass().getSuperclass(),
            			dispatcher, "getParamValues", new Class[]{this.requestObject.getClass()} , new Object[]{this.requestObject});
            }
            
        }
        return null;
    }

    public String getRestURI() {
        if(this.restURI == null){
            String uri = null;
            // Two getter chains are tried in turn on the request. An empty first result falls
            // through to the absolute path's getPath().
            uri = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(this.requestObject, "getPath(bool/true)");
            if(StringOperations.isEmpty(uri))
            	uri = (String) ReflectionUtility.getSimpleGetterChainWithoutLogsRecursive(this.requestObject, "getAbsolutePath().getPath()");
            if(StringOperations.isEmpty(uri)){
                logger.debugParams("Error getting rest URI from {}", new Object[]{this.requestObject});
                // Returns null here without caching it, so a later call tries again.
                return this.restURI;
            }
            // Adds a leading slash when it is missing, so "users/7" becomes "/users/7". The uri is
            // non-empty at this point, so charAt(0) is in range.
            if (uri.charAt(0) == '/') { // this should have a '/' in it
                this.restURI = uri;
            } else {
                this.restURI = '/' + uri;
            }
        }
        return restURI;
    }

    public String getResourceClassName() {
        if(this.resourceClassName == null) {
            // Stays null, and is looked up again, when no resource object can be found.
            Object resourceObj = getResourceObj();
            if(resourceObj != null) {
                this.resourceClassName = resourceObj.getClass().getName();
            }
        }
        return this.resourceClassName;
    }

    public String getMethodName() {
        if(this.resourceMethodName == null) {
            Object method;
            try{
                method = this.getMethodObj();
                if(method != null) {
                    // Stored with "()" appended, so "list" becomes "list()", the form used in
                    // class.method names.
                    this.resourceMethodName = ReflectionUtility.invokeSimpleGetter(method, "getName").toString() + "()";
                }
            }catch(ReflectionException e) {
                logger.debug("Error getting method name");
            }
        }
        return resourceMethodName;
    }

    public String getMethodAnnotation() {
        if(this.methodAnnotationPath == null) {
            try{
                Object method = this.getMethodObj();
                if(method != null) {
                    // getMethodObj() must return a java.lang.reflect.Method here, or the cast
                    // throws a ClassCastException, which is not caught. The value of the
                    // javax.ws.rs.Path annotation is read with a deep search.
                    this.methodAnnotationPath = (String) ReflectionUtility.getAnnotationElementForMethodWithDeepSearch((Method)method, "javax.ws.rs.Path", "value");
                }
            } catch(ReflectionException e){
                logger.debug("Could not retrieve annotation from method object " + this.getResourceClassName(), e);
            }
        }
        return this.methodAnnotationPath;
    }

    public String getClassAnnotation() {
        if(this.classAnnotationPath == null) {
            try {
                Object resourceObj = this.getResourceObj();
                if(resourceObj != null) {
                    // Same Path annotation lookup as for the method, but on the resource object's
                    // class.
                    this.classAnnotationPath = (String) ReflectionUtility.getAnnotationElementForClassWithDeepSearch(resourceObj.getClass(), "javax.ws.rs.Path", "value");
                }
            }catch (ReflectionException e){
                logger.debug("Could not retrieve annotation from class object "  + this.getResourceClassName(), e);
            }
        }

        return this.classAnnotationPath;
    }


    /**
     * Method object read from the invoked object's resourceMethod member. getMethodName() and
     * getMethodAnnotation() both go through this method, so overriding it switches both.
     */
    protected Object getMethodObj() {
        return ReflectionUtility.invokeSimpleGetterRecursiveWithString(this.invokedObject, "resourceMethod");
    }

    /**
     * Finds the resource instance using the same three layouts as init(). With two or more
     * arguments it is the first argument. For a single ContainerRequest it is the matched resource
     * from the invoked object's routingContextProvider. Otherwise it is the matched resource from
     * the first argument's routingContext. The result is not cached here, so callers cache what
     * they derive from it.
     */
    protected Object getResourceObj() {
        Object resourceObject = null;
        if(this.paramValues == null){
            logger.debug("No params found, JaxRs entry will not work");
            return null;
        } else if (paramValues.length >= 2) {
            resourceObject = this.paramValues[0];
        } else if(paramValues.length >= 1 && this.paramValues[0]!= null && this.paramValues[0].getClass().getName().equals(CONTAINER_REQUEST)){
            //This handle case for GlassFish Jersey implementation
            try {
            	Object routingContextProvider = ReflectionUtility.getField(this.invokedObject, "routingContextProvider");
                resourceObject = ReflectionUtility.invokeSimpleGetterRecursiveWithString(routingContextProvider, "get().peekMatchedResource()");
                if (resourceObject == null) {
                    logger.debugParams("Error in getting resource object for target : {}", new Object[]{routingContextProvider});
                }
            } catch (ReflectionException e) {
                if (!e.isCached()) {
                    logger.debug("Could not retrieve Routing context from invoked object", e);
                }
            }
        } else {
            //TODO: Invocation of this line might fall if the routingContext passed to ReflectionUtility does not provide requested field - then null will be handed over!
            resourceObject = ReflectionUtility.invokeSimpleGetterRecursiveWithString(this.paramValues[0], "routingContext.peekMatchedResource()");

            if(resourceObject == null){
                logger.debugParams("Error in getting resource object for target : {} ", new Object[]{this.paramValues[0]});
            }
        }
        return resourceObject;
    }


    /**
     * Sets both fields from the request URI in one pass. java.net.URI.getPort() returns -1 when
     * the URI has no port, so restPort then becomes "-1" rather than null.
     */
    protected void setHostPort() {
        try {
            Object response = ReflectionUtility.invokeMethod(this.requestObject, "getRequestUri");
            if(response != null && response instanceof URI) {
                URI uri = (URI) response;
                this.restHost = uri.getHost();
                this.restPort = Integer.toString(uri.getPort());
            }
        } catch (ReflectionException e) {
            logger.debug("Could not retrieve host and port number", e);
        }

    }

    /**
     * Calls the lazy getters, so printing a payload also runs and caches the reflective lookups.
     */
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("RestPayload");
        sb.append("[Rest Host='").append(this.getRestHost()).append(':').append(this.getRestPort()).append('\'');
        sb.append(", Rest URI='").append(this.getRestURI()).append('\'');
        sb.append(", HTTP Method='").append(this.getHttpMethod()).append('\'');
        sb.append(", Java Method='").append(this.getResourceClassName()).append('.').append(this.getMethodName()).append('\'');
        if(!StringOperations.isEmpty(this.getClassAnnotation())) {
            sb.append(", Class Path Annotation='").append(this.getClassAnnotation()).append('\'');
        }
        if(!StringOperations.isEmpty(this.getMethodAnnotation())) {
            sb.append(", Method Class Annotation='").append(this.getMethodAnnotation()).append('\'');
        }
        sb.append(']');
        return sb.toString();
    }
}
