/*
 * Instruments an Apache HTTP NIO entry point whose first argument exposes the request through a
 * getHttpRequest method, and feeds the shared flow in ServletInterceptor. Every request access
 * goes through reflection: the request object is taken from the first argument, and headers are
 * read with a getter path. Before it calls the parent begin hook, it sets up trace context and
 * correlation from the request headers. It then merges its own ownership flag into the state the
 * parent returns. No response object is available, and transaction detection is switched off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ApacheHttpRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApacheHttpNioInterceptor extends ServletInterceptor {
	/**
	 * Position of this interceptor in the fast registry enum, returned by getInterceptorId.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.ApacheHttpNioInterceptor.ordinal();
	private static final String NAME = "com.fenvetra.tm.ApacheHttpNioInterceptor";
	private static final String DESC = "com.fenvetra.ApacheHttpNioInterceptor";
    /**
     * Both are taken from the constructor arguments once, so every call reuses the same monitor
     * and trace settings.
     */
    private final ITransactionMonitor transactionMonitor;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public ApacheHttpNioInterceptor(ATEPConstructorArgs args, IConfigManager configManager) {
        super(args, configManager);
        transactionMonitor = args.getTransactionMonitor();
        traceContextConfiguration = args.getTraceContextConfiguration();
    }

    public int getInterceptorId() {
		return ID;
	}

	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESC;
	}

    /**
     * Returns null when there are no arguments or when reflection on the first argument fails;
     * invokedObject is not used.
     */
    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        Object httpRequest = null;
        if (paramValues != null && paramValues.length > 0) {
            httpRequest = getNioHttpRequest(paramValues[0]);
        }
        return httpRequest;
    }

    /**
     * Always returns null, so the parent flow gets no response object for this entry point.
     */
    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues) {
        // we don't have access to the HttpResponse
        return null;
    }

    /**
     * Turns off transaction detection for this interceptor.
     */
    @Override
    protected boolean isTransactionDetectionEnabled() {
        return false;
    }

    /**
     * Reuses the ApacheHttpRequest instance cached in the BT context instead of creating a new
     * one, then binds it to this request.
     */
    @Override
    protected ServletRequest initRequestPayload(IBTContext btContext, Object httpRequest, Object invokedObject,
            String className) {
        ApacheHttpRequest payload = btContext.getCachedPayloadInstance(ApacheHttpRequest.class);
        return payload.init(httpRequest, invokedObject, className);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // Holds the result of setUpCorrelation. It stays false when there are no arguments or no
        // correlation header.
        boolean ownsCrc = false;
        if (paramValues != null && paramValues.length > 0) {
            Object httpRequest = getHttpRequest(paramValues, invokedObject);

            /*
             * Add Trace Context
             */
            if (traceContextConfiguration.isPropagationEnabled()) {
                String traceparentHeader = getHeader(httpRequest, "traceparent");
                if (traceparentHeader != null) {
                    String tracestateHeader = getHeader(httpRequest, "tracestate");
                    transactionMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
                }
            }

            /*
             * Correlation
             */
            String correlationHeader = getHeader(httpRequest, "singularityheader");
            // Correlation is set up here, before the parent begin hook runs below.
            if (correlationHeader != null) {
                ownsCrc = transactionMonitor.setUpCorrelation(correlationHeader);
            }
        }
        // Combines the parent's returned state with ownsCrc through
        // InterceptorStateUtils.mergeStatus, so the returned state carries both.
        return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCrc);
    }

    /**
     * Checks the correlation header held by the current BT context, not the arguments; a null or
     * empty header counts as not found.
     */
    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        return StringOperations.isNotEmpty(transactionMonitor.getBTContext().getCorrelationHeader());
    }

    /**
     * On ReflectionException the error is logged and null is returned, so callers get null rather
     * than an exception.
     */
    private Object getNioHttpRequest(Object paramValue) {
        Object httpRequest = null;
        try {
            httpRequest = ReflectionUtility.invokeMethod(paramValue, "getHttpRequest");
        } catch (ReflectionException e) {
            logger.error("Failed to find HttpRequest inside NHttpServerConnection", e);
        }
        return httpRequest;
    }

    /**
     * Evaluates the getter path getFirstHeader(name).getValue() by reflection, and any non-String
     * result, including null, gives null. For example, headerName tracestate builds the path
     * getFirstHeader(tracestate).getValue().
     */
    private String getHeader(Object httpRequest, String headerName) {
        Object header = ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest,
                "getFirstHeader(" + headerName + ").getValue()");
        logger.debugParams("Read header {} with headerName {} on Apache HTTP", header, headerName);
        if (header != null && header instanceof String) {
            return (String) header;
        }
        return null;
    }
}
