/*
 * Attaches a servlet request payload to the current request context, and creates that context when
 * none exists. The begin hook expects the request and response as the first two arguments and
 * stores a ServletRequest payload on the context. It sets up trace context when propagation is
 * enabled, and it sets up correlation only for a context it created itself. It returns the byte 1
 * as state when it created the context. The end hook uses that marker to remove the context, so a
 * context that already existed is left in place.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DispatcherServletInterceptor extends AFastTrackedMethodInterceptor  {

	private static final int ID = FastInterceptorClassRegistry.Id.DispatcherServletInterceptor.ordinal();
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.DispatcherServletInterceptor");

	private static final String NAME = "com.fenvetra.DispatcherServletInterceptor";
	private static final String DESCRIPTION = "entry.servlet.Dispatcher";

    /**
     * Injected; decides whether the traceparent and tracestate headers are read.
     */
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public DispatcherServletInterceptor(TraceContextConfiguration traceContextConfiguration) {
        this.traceContextConfiguration = traceContextConfiguration;
    }

    public int getInterceptorId() {
		return ID;
	}

	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}

	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}

	public Object onMethodBeginTracked(Object invokedObject, String className,
			String methodName, Object[] paramValues, int transformationId)
	{
		Object state = null;

		// A null invoked object skips all work and returns null state, so the end hook does
		// nothing either.
		if(invokedObject == null)
			return state;

        IBTContext btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();

        ICurrentRequestContext requestContext = btContext.getCurrentRequestContext();

		// With no context, one is set up from the request and response arguments with the SERVLET
		// type; if that gives null, the hook returns before any payload work.
		if (requestContext == null)
        {
			logger.debugParams("Created new CRC: {}", requestContext);
			requestContext = TransactionMonitoringService.getTransactionMonitor()
                    .setupServletRequestContext(paramValues[0], paramValues[1], "SERVLET", BusinessTransactionType.SERVLET);
            if (requestContext == null) {
                return null;
            }

            // mark that this interceptor created the request context
            state = (byte) 1;
			
		}
        else
        {
			// An existing context is reused without correlation; request and response are filled
			// in only when it has no request yet, so values set earlier are kept.
			logger.debugParams("Found existing CRC: {}. We will not correlate.", requestContext);
            if (requestContext.getHttpServletRequest() == null) {
                requestContext.setHttpServletRequest(paramValues[0]);
                requestContext.setHttpServletResponse(paramValues[1]);
            }
		}

        // Reuses the payload cached in the BT context and binds it to the first argument before
        // storing it on the context; the header reads below go through this payload.
        ServletRequest payload = (ServletRequest) btContext.getCachedPayloadInstance(ServletRequest.class);
        payload.init(paramValues[0], invokedObject, className);
		requestContext.setServletRequest(payload);

        // Add Trace Context
        if (traceContextConfiguration.isPropagationEnabled()) {
            String traceparentHeader = payload.getHeader("traceparent");
            // An empty traceparent is treated the same as a missing one, and tracestate is read
            // only after this check passes.
            if (!StringOperations.isEmpty(traceparentHeader)) {
                String tracestateHeader = payload.getHeader("tracestate");
                TransactionMonitoringService.getTransactionMonitor().setUpTraceContext(traceparentHeader, tracestateHeader);
            }
        }

		String corrHeader = payload.getHeader("singularityheader");
		logger.debugParams("Read correlation header {}", corrHeader);

		// Correlation runs only when this call created the context and the header is non-empty.
		// For example, an existing context whose request carries a singularityheader value skips
		// it.
		if ((state != null) && ((Byte)state == 1) && !StringOperations.isEmpty(corrHeader)) {
			boolean hasCrc = TransactionMonitoringService.getTransactionMonitor().setUpCorrelation(corrHeader);
			// A true result is only logged at debug level and does not change the returned state.
			if ( hasCrc ) {
				logger.debug("DispatcherServletInterceptor setup correlation should not have created a CRC, this may lead to leaked CRC");
			}
		}

		if(logger.isDebugEnabled()) {
			logger.debug("Request Context setup with Servlet Request for ["+MethodExecutionEnvironment.toString(invokedObject,className,methodName,paramValues) +"]");
		}

        return state;
    }

	@Override
	public void onMethodEndTracked(Object state, Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue, int transformationId)
	{
		// Null state means this call did not create the context or exited early, so there is
		// nothing to remove.
		if(state == null)
			return;
		
		if(logger.isDebugEnabled()) {
			logger.debug("State non-null : "+state);
		}
		
		// Removes the request context only for the marker 1 set in the begin hook.
		if(state != null && ((Byte)state == 1)) {
			TransactionMonitoringService.getTransactionMonitor().removeRequestContext();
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
}
