/*
 * Adds correlation to Apache HttpClient execute calls that take either an HttpHost followed by a
 * request, or a single request. The decorator finds the request to decorate and the target host
 * from the intercepted arguments and hands both to the AApacheHTTP4TransactionDecorator base
 * class. That base class writes headers through an ApacheHTTP4Reflector (setHeader) and builds
 * correlation values through a TransactionCorrelatorInstance, both created in the constructor. For
 * OpenTelemetry, it wraps the same request in an HttpUriRequestPropagator, or returns the shared
 * no-op propagator when the arguments match neither form. The HttpHost test compares the exact
 * class name, so an HttpHost subclass in first position is treated as the request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.appdynamics.opentelemetry.api.NoOpPropagator;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator.HttpUriRequestPropagator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApacheHTTP4ClientDecorator extends AApacheHTTP4TransactionDecorator {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.ApacheHTTP43TransactionDecorator");
    private static final int ID = FastInterceptorClassRegistry.Id.ApacheHTTP43TransactionDecorator.ordinal();
    private static final String NAME = "com.fenvetra.ApacheHTTP43TransactionDecorator";
    private static final String DESC = "exit.http.ApacheHttp43";

    @Inject
    public ApacheHTTP4ClientDecorator(SensitiveDataScrubber sensitiveDataScrubber) {
        // The same logger is given to the reflector, so header-setting warnings go to this
        // decorator's logger category.
        super(new ApacheHTTP4Reflector(logger), new TransactionCorrelatorInstance(), sensitiveDataScrubber);
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }

    /**
     * Examples: [HttpHost, HttpGet] gives the HttpGet, [HttpGet] gives the HttpGet, and [HttpHost]
     * alone gives null with a warning. A null first argument is returned as is, because the
     * HttpHost test fails.
     */
    @Override
    protected Object getHttpRequestObjectToDecorate(Object[] paramValues) {
        if (paramValues == null || paramValues.length == 0) {
            logger.warn("No parameters passed to ApacheHTTP43TransactionDecorator. Was the interceptor applied correctly?");
            return null;
        }

        // HttpHost comes as 1st argument and HttpRequest as 2nd argument.
        // Otherwise, just assume that the 1st argument is HttpRequest.
        if (paramValues[0] != null && paramValues[0].getClass().getName().equals("org.apache.http.HttpHost")) {
            if (paramValues.length == 1) {
                logger.warn("Only one HttpHost parameter seen by ApacheHTTP43TransactionDecorator. Was the interceptor applied correctly?");
                return null;
            }
            return paramValues[1];
        } else {
            return paramValues[0];
        }
    }

    /**
     * Uses the same argument-shape test as getHttpRequestObjectToDecorate. In the HttpHost form,
     * host and port come from the HttpHost and the path from the request, via the base class.
     * Otherwise the single request is parsed as a URI request. A reflection failure gives null.
     */
    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        if (paramValues == null || paramValues.length == 0) {
            logger.warn("No parameters passed to ApacheHTTP43TransactionDecorator. Was the interceptor applied correctly?");
            return null;
        }

        if (paramValues[0] != null && paramValues[0].getClass().getName().equals("org.apache.http.HttpHost")) {
            try {
                return parseApacheHttpHost(paramValues[0], paramValues[1]);
            } catch (ReflectionException ex) {
                logger.warn("Unexpected ReflectionException when parsing Apache HTTP host", ex);
                return null;
            }
        } else {
            return parseUriRequest(paramValues[0]);
        }
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    /**
     * All three tests must pass: the first argument's class is exactly named HttpHost, a second
     * argument exists, and that argument is an HttpRequest by name or supertype. For example,
     * [HttpHost, null] gives false.
     */
    @VisibleForTesting
    protected boolean isHttpClientExecuteWithHttpHostAndHttpRequest(Object[] paramValues) {
        if (paramValues == null || paramValues.length == 0) {
            return false;
        }

        if (paramValues[0] == null || !paramValues[0].getClass().getName().equals("org.apache.http.HttpHost")) {
            return false;
        }

        if (paramValues.length <= 1) {
            return false;
        }

        // Matches any request whose class or one of its supertypes is "org.apache.http.HttpRequest".
        return isInstanceOfTypeNamed(paramValues[1], "org.apache.http.HttpRequest");
    }

    /**
     * Only the first argument is examined; any further arguments are ignored.
     */
    @VisibleForTesting
    protected boolean isHttpClientExecuteWithHttpUriRequest(Object[] paramValues) {
        if (paramValues == null || paramValues.length == 0) {
            return false;
        }

        // Any request implementing HttpUriRequest matches; other arguments get the no-op
        // propagator.
        return isInstanceOfTypeNamed(paramValues[0], "org.apache.http.client.methods.HttpUriRequest");
    }

    /**
     * Matches by type name, so this code needs no compile-time reference to the Apache client
     * classes. A null object never matches.
     */
    private static boolean isInstanceOfTypeNamed(Object obj, String typeName) {
        return obj != null && AgentReflectionUtility.equalsOrIsAssignableFrom(obj.getClass(), typeName);
    }

    /**
     * Never returns null: arguments matching neither form get NoOpPropagator.INSTANCE.
     */
    @Override
    protected OtelPropagator provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues) {
        OtelPropagator appdynamicsPropagator = null;
        // The HttpHost-plus-request form is checked first, so the propagator writes the headers on
        // the second argument.
        if (isHttpClientExecuteWithHttpHostAndHttpRequest(paramValues)) {
            appdynamicsPropagator = new HttpUriRequestPropagator(paramValues[1]); // 2nd param is the HTTP request object
        } else if (isHttpClientExecuteWithHttpUriRequest(paramValues)) {
            appdynamicsPropagator = new HttpUriRequestPropagator(paramValues[0]);
        } else {
            return NoOpPropagator.INSTANCE;
        }

        return appdynamicsPropagator;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }
}
