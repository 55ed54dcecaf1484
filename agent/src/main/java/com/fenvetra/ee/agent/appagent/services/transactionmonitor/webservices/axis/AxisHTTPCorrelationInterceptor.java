/*
 * Adds correlation and trace headers to outgoing Axis 1.x HTTP requests by appending lines to the
 * header StringBuffer passed to the intercepted sender method. The two propagate methods and
 * getHostAndPortInfo override AHTTPCorrelationInterceptor, and each reads fixed positions in the
 * intercepted method's argument array, so they depend on that method's parameter layout. Each
 * header is written as one raw line: the name, then ": ", then the value, then CRLF.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AxisHTTPCorrelationInterceptor extends
        AHTTPCorrelationInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.AxisHTTPCorrelationInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger(
            "com.fenvetra.tm.ws.http.AxisHTTPCorrelationInterceptor");
    private static final String NAME = "com.fenvetra.HTTPCorrelationInterceptor";
    private static final String DESCRIPTION = "exit.http.AxisHTTP";


    @Inject
    public AxisHTTPCorrelationInterceptor(SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject,
                                               String className,
                                               String methodName,
                                               Object[] paramValues,
                                               Throwable thrownException,
                                               Object returnValue,
                                               ICurrentTransactionContext context,
                                               int transformationId) {
        // paramValues[3] is the header buffer being written to the socket
        StringBuffer sb = (StringBuffer) paramValues[3];
        // With no current transaction context, a disabling correlation header is built instead.
        // Either way exactly one singularityheader line is appended.
        String transactionHeader = context != null ?
                TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall())
                : TransactionCorrelator.getDisablingCorrelationHeader();
        // This produces a line such as "singularityheader: VALUE" followed by CRLF, added after
        // whatever the buffer already holds.
        sb.append("singularityheader")
                .append(": ")
                .append(transactionHeader)
                .append("\r\n");
        logger.debugParams("HTTP Client Propagating transaction context with header {}",
                new Object[]{transactionHeader});
    }

    @Override
    protected void propagateTraceContext(Object invokedObject,
                                         Object[] paramValues,
                                         Throwable thrownException,
                                         Object returnValue,
                                         TraceContext traceContext) {
        // Uses the same argument slot as propagateTransactionContext: index 3 holds the header
        // StringBuffer.
        StringBuffer sb = (StringBuffer) paramValues[3];

        String traceparentHeader = traceContext.getTraceparent();

        // Without a traceparent nothing is written, and the method returns before looking at
        // tracestate, so tracestate is never sent on its own.
        if (traceparentHeader == null) {
            return;
        }
        sb.append("traceparent")
                .append(": ")
                .append(traceparentHeader)
                .append("\r\n");
        logger.debugParams("HTTP client propagating trace context with traceparent {}",
                new Object[]{traceparentHeader});

        String tracestateHeader = traceContext.getTracestate();

        // A traceparent with no tracestate leaves exactly one trace header in the buffer.
        if (tracestateHeader == null) {
            return;
        }

        sb.append("tracestate")
                .append(": ")
                .append(tracestateHeader)
                .append("\r\n");

        logger.debugParams("HTTP client propagating trace context with tracestate {}",
                new Object[]{tracestateHeader});
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject,
                                          String className,
                                          String methodName,
                                          Object[] paramValues) {
        // Argument slots: 2 is the request URL, 4 the host name and 5 the port. The host and port
        // are taken from these arguments, not from the URL.
        String host = (String) paramValues[4];
        int port = (Integer) paramValues[5];
        URL url = (URL) paramValues[2];
        // Protocol, path and query come from the URL. getQuery() returns null when the URL has no
        // query string, and that null is passed on to HTTPHost as is.
        return new HTTPHost(url.getProtocol(), host, port, url.getPath(), url.getQuery());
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
