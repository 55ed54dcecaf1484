/*
 * Decorates Java 9+ HttpClient requests when the intercepted object is the exchange that carries
 * them. The HttpRequest is read reflectively from its userRequest field, and the call's arguments
 * are ignored. That single lookup feeds host and port extraction, correlation header injection and
 * trace header injection. The base class's getHostAndPortFrom, setCorrelationHeader and trace
 * setters do the actual work, and each ReflectionException is logged rather than thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.MalformedURLException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injects the correlation header into outgoing Java HTTP requests for Java 9.
 *  
 */
@Singleton
public class Java9HttpRequestDecorator extends AJava9HttpClientDecorator {
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.Java9HttpRequestDecorator");
    /**
     * Registry position returned by getInterceptorId.
     */
    private final static int ID = FastInterceptorClassRegistry.Id.Java9HttpRequestDecarator.ordinal();
    private final static String NAME = "com.fenvetra.Java9HttpRequestClientDecorator";
    private final static String DESC = "exit.http.Java9HttpRequest";

    @Inject
    public Java9HttpRequestDecorator(SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
    }

    /**
     * Retrieves the host and port from the HttpRequest held in the "userRequest" field of the
     * intercepted MultiExchange object.
     */
    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        HTTPHost returnValue = null;
        try {
            // A null userRequest is logged at warn on every call; there is no once-only flag here.
            Object httpRequest = getHttpRequest(invokedObject);
            if (httpRequest != null) {
                returnValue = getHostAndPortFrom(httpRequest);
                // debugParams fills the {} placeholder from the array, so the HTTPHost is logged
                // without a null dereference.
                logger.debugParams("getHostAndPortInfo() returning HTTPHost object: {}", new Object[] { returnValue });
            } else {
                logger.warn(String.format("Unable to determine HttpRequest for \"%s\" because \"userRequest\" field is null", invokedObject.toString()));
            }
        } catch (ReflectionException e) {
            // Reflection and URL failures leave the result null, and each is logged with the
            // exchange object.
            logger.error(String.format("Unable to get URI from MultiExchange object \"%s\" because of %s", invokedObject, e.toString()));
        } catch (MalformedURLException e) {
            logger.error(String.format("Unable to get host and port info from MultiExchange object \"%s\" because of %s", invokedObject, e.toString()));
        }

        return returnValue;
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

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object invocation, ICurrentTransactionContext context, int transformationId) {
        logger.debugParams("Java9 HttpRequest Propogating transaction context {}", new Object[] { context });
        try {
            // The request goes to setCorrelationHeader without a null check; a null header result
            // is logged at debug only.
            Object httpRequest = getHttpRequest(invokedObject);
            String transactionHeader = setCorrelationHeader(httpRequest, context);

            if (transactionHeader != null) {
                logger.debugParams("Decorated HttpRequest object {} with header {}", new Object[] { invokedObject, transactionHeader });
            } else {
                logger.debugParams("Unable to create transaction header for HttpRequest object {}", new Object[] { invokedObject });
            }
        } catch (ReflectionException e) {
            logger.error(String.format("Unable to decorate HttpRequest object \"%s\" because of %s", invokedObject, e.toString()));
        }
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
        try {
            Object httpRequest = getHttpRequest(invokedObject);
            // Returns early when the exchange holds no request, so there is nothing to decorate.
            if (httpRequest == null) {
                return;
            }

            // As in the client decorator, tracestate is written only after traceparent has been
            // written.
            String traceparentHeader = traceContext.getTraceparent();
            if (traceparentHeader == null) {
                return;
            }
            setTraceparentHeader(httpRequest, traceparentHeader);

            String tracestateHeader = traceContext.getTracestate();
            if (tracestateHeader == null) {
                return;
            }
            setTracestateHeader(httpRequest, tracestateHeader);

        } catch (ReflectionException e) {
            // Any reflection failure while setting either header ends the method with one error
            // log.
            logger.error(String.format("Unable to decorate HttpRequest object \"%s\" because of %s", invokedObject, e.toString()));
        }
    }

    // Reads the HttpRequest from the "userRequest" field of the MultiExchange object
    private Object getHttpRequest(Object invokedObject) throws ReflectionException {
        // Any failure comes out as the declared ReflectionException, which each caller catches and
        // logs.
        return ReflectionUtility.getField(invokedObject, "userRequest", true);
    }
}
