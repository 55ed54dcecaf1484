/*
 * Instruments JRuby Net::HTTP requests as HTTP exit calls. It reads the target protocol, host,
 * port and path from the Ruby Net::HTTP object's instance variables, and writes correlation and
 * trace headers into the outgoing request's @header map. Every method reads the intercepted call's
 * parameter array, which must hold the thread context at index 0, the Net::HTTP object at index 1
 * and an array whose first element is the request at index 2. Reflection failures are swallowed,
 * and logged only when the exception is not flagged as cached.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jruby;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JRubyHttpNetExitInterceptor extends AHTTPCorrelationInterceptor {
	private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jrubyJRubyNetHttpExitInterceptor");
	private static final int ID = FastInterceptorClassRegistry.Id.JRubyNetHttpExitInterceptor.ordinal();
	private static final String NAME = "com.fenvetra.JRubyNetHttpExitInterceptor";
	private static final String DESCRIPTION = "jruby JRubyNetHttpExitInterceptor";

	/**
	 * The single int argument passed to the runtime's newArray when building the holder for one
	 * header value. It is shared by all calls and never modified.
	 */
	private static final Object[] ARRAY_OF_ONE = {1};

	/**
	 * Builds the correlation header value from the current transaction context for
	 * propagateTransactionContext.
	 */
	private final TransactionCorrelatorInstance txCorrelator = new TransactionCorrelatorInstance();
    
	@Inject
	public JRubyHttpNetExitInterceptor(SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
    }

	@Override
	protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
		// paramValues: [0] thread context, [1] Net::HTTP object, [2] array holding the request object
		String host, protocol, path;
		int port;
		
		try {
			Object netHttp = paramValues[1];
			Object netHttpMethod = getHttpMethod(paramValues);
			host = JRubyUtils.instanceVarAsString(netHttp, "@address");
			port = JRubyUtils.instanceVarAsInteger(netHttp, "@port", 80);
			logger.debugParams("Read host:port={}:{}", new Object[] { host, port });
			if (netHttpMethod != null) {
				path = JRubyUtils.instanceVarAsString(netHttpMethod, "@path");
			} else {
				path = "";
			}
			protocol = JRubyUtils.instanceVarAsBoolean(netHttp, "@use_ssl") ? "https" : "http";
		} catch (ReflectionException e) {
			if (!e.isCached()) {
				logger.error("Failed to extract HTTPHost information", e);
			}
			return null;
		}
		
		return new HTTPHost(protocol, host, port, path, "");
	}
	
	/**
	 * Writes the correlation header under the name "singularityheader" into the request's header
	 * map.
	 */
	@Override 
	protected void propagateTransactionContext(Object invokedObject, 
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, 
			Object invocation, 
            ICurrentTransactionContext context, int transformationId) {
		String correlationHeader = txCorrelator.getCorrelationHeader(context);
		decorateHttpRequest(paramValues, "singularityheader", correlationHeader);
	}

	/**
	 * Adds tracestate only after traceparent has been written, so a null traceparent means no
	 * trace header is added at all.
	 */
	@Override
	protected void propagateTraceContext(Object nonBootERI, Object[] methodParams,
										 Throwable thrown,
										 Object invocation,
										 TraceContext traceContextToPropagate) {
		String traceparentHeader = traceContextToPropagate.getTraceparent();
		if (traceparentHeader == null) {
			return;
		}

		decorateHttpRequest(methodParams, "traceparent", traceparentHeader);

		String tracestateHeader = traceContextToPropagate.getTracestate();
		if (tracestateHeader == null) {
			return;
		}

		decorateHttpRequest(methodParams, "tracestate", tracestateHeader);
	}

	/**
	 * Returns the Net::HTTP request object, taken as the first element of the array in the third
	 * argument, or null if there is none.
	 */
	private static Object getHttpMethod(Object[] paramValues) {
		Object netHttpMethod = null;
		// Any call with fewer than three parameters, or a non-array third parameter, yields null,
		// and header decoration then becomes a no-op.
		if (paramValues.length >= 3 && paramValues[2].getClass().isArray()) {
			Object[] objArray = (Object[])paramValues[2];
			// An empty request array also yields null.
			if (objArray.length >= 1) {
				netHttpMethod = objArray[0];
			}
		}
		return netHttpMethod;
	}
	
	/**
	 * Adds the given header to the @header map of the Net::HTTP request object.
	 * Reflection failures are logged, not thrown.
	 */
	public static void decorateHttpRequest(Object[] paramValues, String headerName, String header) {
		try {
			decorateHttpRequestInternal(paramValues, headerName, header);
		} catch (ReflectionException e) {
			if (!e.isCached()) {
				logger.error("Failed to decorate JRuby request headers", e);
			}
		}
	}

	private static void decorateHttpRequestInternal(Object[] paramsValues, String headerName, String header) throws ReflectionException {
		Object httpMethod = getHttpMethod(paramsValues);
		// With no request object there is nothing to decorate, so the method returns without
		// error.
		if (httpMethod == null) {
			return;
		}
		
		// Create a Ruby array through the runtime of the current thread context
		Object threadContext = paramsValues[0];
		// The Ruby runtime is reached through the thread context at index 0, so the new array
		// belongs to the same runtime as the request.
		Object rubyRuntime = ReflectionUtility.invokeMethod(threadContext, "getRuntime");
		Object headerArray = ReflectionUtility.invokeMethod(rubyRuntime, "newArray", Types.INT_CLASS_ARRAY, ARRAY_OF_ONE);

		// map to store the header properties
		Object headerMap = JRubyUtils.instanceVar(httpMethod, "@header");
		logger.debugParams("Created JRuby Array for header {} and found headerMap: {}", new Object[] { header, headerMap });
		// If either the array or the @header map is missing, no header is written.
		if (headerArray != null && headerMap != null) {
			// header values are stored as arrays under the header name
			ReflectionUtility.invokeMethod(headerArray, "add", Types.OBJECT_CLASS_ARRAY, new Object[] { header });
			// The header name is the key and the one-element array is the value, matching how the
			// request stores header values.
			ReflectionUtility.invokeMethod(headerMap, "put", Types.OBJECT_OBJECT_CLASS_ARRAY, new Object[] { headerName, headerArray });
		}
	}

	/**
	 * This must be true because every method here reads the intercepted call's parameters.
	 */
	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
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
        return DESCRIPTION;
    }
    
    @Override
    public boolean isResponseTimeAndErrorReporter() {
    	return true;
    }
}
