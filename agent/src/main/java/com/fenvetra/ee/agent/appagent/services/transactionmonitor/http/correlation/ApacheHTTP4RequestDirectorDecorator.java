/*
 * Adds correlation to Apache HTTP request-director execute calls, where the first argument is an
 * HttpHost target that may be null and the second is the request. The request to decorate is
 * always the second argument, and headers go on it through ApacheHTTP4Reflector via the
 * AApacheHTTP4TransactionDecorator base class. getHostAndPortInfo works through fallback host
 * sources until one gives an HttpHost, then parses it together with the request. If none does, it
 * still returns a host record holding only the request URI. No OpenTelemetry propagator is
 * supplied for this decorator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApacheHTTP4RequestDirectorDecorator extends AApacheHTTP4TransactionDecorator {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.ApacheHTTP4TransactionDecorator");

    /**
     * Getter paths for invokeSimpleGetterRecursiveWithStringParam. The two-step path starts from
     * the request (getParams(), then the default-host parameter). The one-step path starts from an
     * object that already holds the params, namely the director's params field.
     */
    private static final String[] GET_PARAMS_DOT_GET_PARAMETER = new String[]{"getParams()", "getParameter(http.default-host)"};
    private static final String[] GET_PARAMETER = new String[]{"getParameter(http.default-host)"};

    private static final String NAME = "com.fenvetra.ApacheHTTP4TransactionDecorator";
    public static final String DESCRIPTION = "exit.http.ApacheHttp4";

    private static final int ID = FastInterceptorClassRegistry.Id.ApacheHTTP4TransactionDecorator.ordinal();

    @Inject
    public ApacheHTTP4RequestDirectorDecorator(SensitiveDataScrubber sensitiveDataScrubber) {
        super(new ApacheHTTP4Reflector(logger), new TransactionCorrelatorInstance(), sensitiveDataScrubber);
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }

    /**
     * Always the second argument, so the intercepted call must pass at least two arguments.
     */
    @Override
    protected Object getHttpRequestObjectToDecorate(Object[] paramValues) {
        return paramValues[1];
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    /**
     * The result is null only after a ReflectionException. Every other path returns an HTTPHost,
     * even when no host can be found.
     */
    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {

        // The host is looked up in this order:
        //  1.) the HttpHost target passed as the first parameter, if not null;
        //  2.) request.getParams().getParameter("http.default-host");
        //  3.) for DefaultRequestDirector, its params field's getParameter("http.default-host").
        // If none of these yields a host, only the request URI is reported.

        Object target = paramValues[0];
        // The request goes to every parseApacheHttpHost call, so the path can come from it
        // whichever source gave the host.
        Object request = paramValues[1];

        try {
            if (target != null) {
                logger.debug("Apache HTTP Client: HttpHost target is not null; reading host & port from it");
                return parseApacheHttpHost(target, request);
            }

            logger.debug("Apache HTTP Client: null HttpHost target used; trying to figure out the default HttpHost");

            Object http4host = ReflectionUtility.invokeSimpleGetterRecursiveWithStringParam(request, GET_PARAMS_DOT_GET_PARAMETER);
            if (http4host != null) {
                logDebugHttpHostFromGetParams(http4host);
                return parseApacheHttpHost(http4host, request);
            }

            //fall back to try to get default host
            if ("org.apache.http.impl.client.DefaultRequestDirector".equals(className)) {
                logDebugHttpHostNullFromGetParams();
                // Reads the director's params field by reflection, since the request's own params
                // gave no default host.
                Object params = ReflectionUtility.getField(invokedObject, "params");
                if (params != null) {
                    http4host = ReflectionUtility.invokeSimpleGetterRecursiveWithStringParam(params, GET_PARAMETER);
                    if (http4host != null) {
                        logDebugHttpHostFromGetParameter(http4host);
                        return parseApacheHttpHost(http4host, request);
                    } else {
                        logger.debug("Apache HTTP Client: DefaultRequestDirector.params.getParameter(\"http.default-host\") returned null");
                    }
                } else {
                    logger.debug("Apache HTTP Client: org.apache.http.impl.client.DefaultRequestDirector.params is null");
                }
            } else {
                logDebugApacheHttpClientSubclass(className);
            }

            logger.debug("Apache HTTP Client: Giving up on reading host and port information");

            // The empty protocol, null host and port -1 are the values used when no host was
            // found; only the request URI is real.
            return new HTTPHost("",
                    null,
                    -1,
                    getUriFromHttpRequest(request),
                    null);
        } catch (ReflectionException re) {
            // Whether or not the exception is logged, null is returned.
            if (!re.isCached()) {
                logger.error("Apache HTTP Client: Error in extracting host and port info", re);
            }
            return null;
        }
    }

    /**
     * Each log helper builds its message only when debug logging is enabled, so the string
     * concatenation is skipped otherwise.
     */
    private void logDebugApacheHttpClientSubclass(String className) {
        if (logger.isDebugEnabled()) {
            logger.debug("Apache HTTP Client: org.apache.http.client.RequestDirector subclass used is [" + className + "] not [org.apache.http.impl.client.DefaultRequestDirector]");
        }
    }

    private void logDebugHttpHostFromGetParameter(Object http4host) {
        if (logger.isDebugEnabled()) {
            logger.debug("Apache HTTP Client: default HttpHost object [" + http4host + "] got from org.apache.http.impl.client.DefaultRequestDirector.params.getParameter(\"http.default-host\"); reading host & port from it");
        }
    }

    private void logDebugHttpHostNullFromGetParams() {
        if (logger.isDebugEnabled()) {
            logger.debug("Apache HTTP Client: request.getParams().getParameter(\"http.default-host\") returned null;" +
                    "trying to get HttpHost object via the params field of DefaultRequestDirector");
        }
    }

    private void logDebugHttpHostFromGetParams(Object apacheHTTP4Host) {
        if (logger.isDebugEnabled()) {
            logger.debug("Apache HTTP Client: default HttpHost object [" + apacheHTTP4Host + "] got from request.getParams().getParameter(\"http.default-host\"); reading host & port from it");
        }
    }

    // ******************************************************************************************
    //
    // Additional abstract method implementations
    //
    // ******************************************************************************************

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
        return DESCRIPTION;
    }

    /**
     * Returns null, unlike ApacheHTTP4ClientDecorator, which returns NoOpPropagator.INSTANCE when
     * it has no match.
     */
    @Override
    protected OtelPropagator provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues){
        return null;
    }
}
