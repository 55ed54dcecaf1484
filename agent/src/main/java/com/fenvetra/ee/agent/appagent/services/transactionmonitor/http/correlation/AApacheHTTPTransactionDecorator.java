/*
 * Base for Apache HTTP client interceptors that write outgoing headers through an
 * IApacheHTTPReflector. Subclasses pick the request object from the intercepted call's arguments
 * via getHttpRequestObjectToDecorate. This class then adds the correlation header built by the
 * ITransactionCorrelator, plus traceparent and tracestate headers. It also turns response time and
 * error reporting on, overriding the parent's false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ITransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

/**
 * Common logic for Apache HTTP client interceptors
 */
abstract class AApacheHTTPTransactionDecorator extends AHTTPCorrelationInterceptor {
    /**
     * Writes header values onto the Apache request object chosen by the subclass.
     */
    protected final IApacheHTTPReflector reflector;

    protected final ITransactionCorrelator txCorrelator;


    protected AApacheHTTPTransactionDecorator(IApacheHTTPReflector reflector,
                                              ITransactionCorrelator txCorrelator,
                                              SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
        this.reflector = reflector;
        this.txCorrelator = txCorrelator;
    }

    /**
     * Each subclass supplies its own logger, and all log output here goes through it.
     */
    protected abstract IADLogger getLogger();

    // returns the request object that receives the propagated headers
    protected abstract Object getHttpRequestObjectToDecorate(Object[] paramValues);


    @Override
    protected void propagateTransactionContext(Object invokedObject,
                                               String className, String methodName,
                                               Object[] paramValues, Throwable thrownException,
                                               Object invocation,
                                               ICurrentTransactionContext ctc,
                                               int transformationId) {
        getLogger().debugParams("{} propagating CTC: {}", new Object[]{getName(), ctc});
        Object httpObjectToDecorate = getHttpRequestObjectToDecorate(paramValues);
        // The header comes from the ctc passed in by the caller, not from a fresh lookup of the
        // current transaction.
        String correlationHeader = getCorrelationHeader(ctc);
        reflector.setCorrelationHeader(httpObjectToDecorate, correlationHeader);
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
        Object httpObject = getHttpRequestObjectToDecorate(paramValues);
        // Headers are written in a fixed order. No request object means nothing is written, and a
        // null traceparent means neither header is set, because tracestate is only added after
        // traceparent.
        if (httpObject == null) {
            return;
        }
        String traceparentHeader = traceContext.getTraceparent();
        if (traceparentHeader == null) {
            return;
        }
        reflector.setTraceparentHeader(httpObject, traceparentHeader);
        String tracestateHeader = traceContext.getTracestate();
        if (tracestateHeader == null) {
            return;
        }
        reflector.setTracestateHeader(httpObject, tracestateHeader);
    }

    /**
     * Shared by propagateTransactionContext and by subclasses, such as provideCorrelationHeader in
     * the 4.x base.
     */
    protected String getCorrelationHeader(ICurrentTransactionContext ctc) {
        return txCorrelator.getCorrelationHeader(ctc);
    }

    /**
     * Overrides the parent's false, so these interceptors report response time and errors.
     */
    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return true;
    }
}
