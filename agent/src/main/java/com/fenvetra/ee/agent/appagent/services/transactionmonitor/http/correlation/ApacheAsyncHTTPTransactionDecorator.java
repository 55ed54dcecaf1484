/*
 * Adds transaction and trace correlation to calls made through an Apache async HTTP client. Each
 * method treats the first intercepted argument as the outgoing request message. getHostAndPortInfo
 * reads the host, port, URL path and query from that message to describe the exit call.
 * propagateTransactionContext writes the correlation header onto the message, and
 * propagateTraceContext writes the traceparent and tracestate headers. Every header is written by
 * reflectively calling addHeader(String, String), so headers already on the message are kept. A
 * ReflectionException is logged and swallowed, which leaves the request without the header or host
 * info rather than breaking the call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Transaction context correlation for Apache async HTTP clients.
 */
@Singleton
public class ApacheAsyncHTTPTransactionDecorator extends AHTTPCorrelationInterceptor {
    /**
     * Position of this interceptor in the FastInterceptorClassRegistry enum; getInterceptorId
     * returns it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ApacheAsyncHTTPTransactionDecorator.ordinal();

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.ApacheAsyncHTTPTransactionDecorator");
    private static final String NAME = "com.fenvetra.ApacheAsyncHTTPTransactionDecorator";
    private static final String DESCRIPTION = "exit.http.ApacheAsyncHTTP";
    private static final String HTTP_REQ_MSG_ADD_HEADER_METHOD_NAME = "addHeader";
    /**
     * Parameter signature used to find addHeader(String, String) on the request message.
     */
    private static final Class[] STRING_ARRAY_PARAM = new Class[]{String.class, String.class};

    @Inject
    public ApacheAsyncHTTPTransactionDecorator(SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
    }

    /**
     * getPort's result is turned into text with String.valueOf and then parsed, so any object
     * whose text is a number works: an Integer 8080 becomes "8080" and then 8080. A non-numeric or
     * null result makes parseInt throw NumberFormatException, which the ReflectionException
     * handler below does not catch.
     */
    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // todo: determine scheme

        try {
            Object httpRequestMessage = paramValues[0];
            String host = (String) ReflectionUtility.invokeSimpleGetter(httpRequestMessage, "getHost");
            final int port = Integer.parseInt(String.valueOf((Object) ReflectionUtility.invokeSimpleGetter(httpRequestMessage, "getPort")));
            Object urlObj = ReflectionUtility.invokeSimpleGetter(httpRequestMessage, "getUrl");
            String url = (String) ReflectionUtility.invokeSimpleGetter(urlObj, "getPath");
            String query = (String) ReflectionUtility.invokeSimpleGetter(urlObj, "getQuery");
            String protocol = null;
            // getPath and getQuery have already been called on urlObj at this point. When getUrl
            // returns a java.net.URL, HttpHostUtil builds the host from it, and the separately
            // read host, port, path and query are not used. Otherwise those values are combined
            // with a null protocol.
            if (urlObj != null && urlObj instanceof URL) {
                return HttpHostUtil.httpHostConstructor((URL) urlObj);
            }
            return new HTTPHost(protocol, host, port, url, query);
        } catch (ReflectionException re) {
            logger.error("Error in extracting host and port info for Apache async http client", re);
        }

        // Reached only after a ReflectionException has been logged; null means no host info for
        // this call.
        return null;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return true;
    }

    /**
     * With a context, the header is built from that context's current exit call. With a null
     * context, the disabling header from TransactionCorrelator is still added, so the request
     * always carries one or the other. A null request message means nothing is written.
     */
    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId) {

        logger.debugParams("HTTP client propagating transaction context {}", new Object[]{context});

        Object httpRequestMessage = paramValues[0];
        if (httpRequestMessage != null) {
            try {
                final String transactionHeader;

                if (context != null) {
                    transactionHeader = TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall());
                } else {
                    transactionHeader = TransactionCorrelator.getDisablingCorrelationHeader();
                }

                ReflectionUtility.invokeMethod(httpRequestMessage,
                        HTTP_REQ_MSG_ADD_HEADER_METHOD_NAME,
                        STRING_ARRAY_PARAM,
                        new Object[]{"singularityheader", transactionHeader});

                logger.debugParams("Async HTTP Client Propogating transaction context with header {}", new Object[]{transactionHeader});
            } catch (ReflectionException re) {
                // Only the exception's message and cause are logged, and the call goes on without
                // the header.
                logger.warn("Error adding Async HTTP header " + re.getMessage(), re.getCause());
            }
        }
    }

    /**
     * traceparent is written first, and tracestate is only considered after a non-null
     * traceparent, so a request never gets tracestate on its own. A null tracestate just stops
     * after traceparent has been added.
     */
    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
        Object httpRequestMessage = paramValues[0];
        if (httpRequestMessage == null) {
            return;
        }

        try {
            final String traceparentHeader = traceContext.getTraceparent();
            if (traceparentHeader == null) {
                return;
            }

            ReflectionUtility.invokeMethod(httpRequestMessage,
                    HTTP_REQ_MSG_ADD_HEADER_METHOD_NAME,
                    STRING_ARRAY_PARAM,
                    new Object[]{"traceparent", traceparentHeader});

            final String tracestateHeader = traceContext.getTracestate();
            if (tracestateHeader == null) {
                return;
            }

            ReflectionUtility.invokeMethod(httpRequestMessage,
                    HTTP_REQ_MSG_ADD_HEADER_METHOD_NAME,
                    STRING_ARRAY_PARAM,
                    new Object[]{"tracestate", tracestateHeader});

        } catch (ReflectionException re) {
            logger.warn("Error adding adding http header " + re.getMessage(), re.getCause());
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

}
