/*
 * Decorates requests sent through the Java 9+ HttpClient, taking the HttpRequest from the first
 * intercepted argument. The base class's getHostAndPortFrom reads host and port, and its setters
 * write the correlation and trace headers; each reflection or URL failure is logged, not thrown.
 * When there are no arguments, host lookup warns once per instance, guarded by a volatile flag,
 * while both propagation methods silently do nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.MalformedURLException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injects the correlation header into outgoing Java HTTP requests for Java 9.
 *  
 */
@Singleton
public class Java9HttpClientDecorator extends AJava9HttpClientDecorator {

    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.Java9HttpClientDecorator");
    /**
     * Registry position returned by getInterceptorId.
     */
    private final static int ID = FastInterceptorClassRegistry.Id.Java9HttpClientDecarator.ordinal();
    private final static String NAME = "com.fenvetra.Java9HttpClientDecorator";
    private final static String DESC = "exit.http.Java9HttpClient";
    /**
     * Set after the first missing-request warning; volatile so a value set by one thread is seen
     * by the others.
     */
    private volatile boolean noHttpRequestWarningIssued;

    @Inject
    public Java9HttpClientDecorator(SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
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

    /**
     * Retrieves the host and port from the HttpRequest passed as the first parameter.
     */
    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        HTTPHost returnValue = null;

        // Only index 0 is used, and any further arguments are ignored.
        if (paramValues != null && paramValues.length >= 1) {
            Object httpRequest = paramValues[0];

            try {
                // Reads the request's URI reflectively; a ReflectionException or a
                // MalformedURLException leaves the result null.
                returnValue = getHostAndPortFrom(httpRequest);
                logger.debug(String.format("getHostAndPortInfo() returning HTTPHost object: %s", returnValue.toString()));
            }
            catch (ReflectionException e) {
                logger.error(String.format("Unable to get URI from HttpRequest object \"%s\" because of %s", invokedObject, e.toString()));
            }
            catch (MalformedURLException e) {
                logger.error(String.format("Unable to get host and port info from HttpRequest object \"%s\" because of %s", invokedObject, e.toString()));
            }
        } else if (!noHttpRequestWarningIssued) {
            logger.warn(String.format("Unable to get host and port info from HttpClient \"%s\" because can't find HttpRequest", invokedObject));

            // The warning is only logged once
            noHttpRequestWarningIssued = true;
        }

        return returnValue;
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object invocation, ICurrentTransactionContext context, int transformationId) {
        logger.debug("Java9 HttpRequest Propogating transaction context" + context);
        // With no arguments this does nothing and logs nothing, unlike the host lookup.
        if (paramValues != null && paramValues.length >= 1) {
            Object httpRequest = paramValues[0];

            try {
                // A null result means no header could be built for this context, which is logged
                // at debug only.
                String transactionHeader = setCorrelationHeader(httpRequest, context);

                if (transactionHeader != null) {
                    logger.debug(String.format("Decorated HttpRequest object \"%s\" with header \"%s\"", httpRequest, transactionHeader));
                }
                else {
                    logger.debug(String.format("Unable to create transaction header for HttpRequest object \"%s\"", httpRequest));
                }
            }
            catch (ReflectionException e) {
                logger.error(String.format("Unable to decorate HttpRequest for HttpClient object \"%s\" because of %s", invokedObject, e.toString()));
            }
        }
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
        // traceContext is used without a null check, so callers must always supply one.
        if (paramValues != null && paramValues.length >= 1) {
            Object httpRequest = paramValues[0];

            try {
                String traceparentHeader = traceContext.getTraceparent();
                // tracestate is written only after traceparent; a missing traceparent skips both
                // headers.
                if (traceparentHeader == null) {
                    return;
                }
                setTraceparentHeader(httpRequest, traceparentHeader);

                String tracestateHeader = traceContext.getTracestate();
                if (tracestateHeader == null) {
                    return;
                }
                setTracestateHeader(httpRequest, tracestateHeader);
            }
            catch (ReflectionException e) {
                // Any reflection failure while setting either header ends the method with one
                // error log.
                logger.error(String.format("Unable to decorate http request for http client object \"%s\" because of %s", invokedObject, e.toString()));
            }
        }
    }
}
