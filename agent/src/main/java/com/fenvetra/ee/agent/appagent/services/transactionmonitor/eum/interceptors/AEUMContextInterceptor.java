/*
 * Reports to the thread's end-user monitoring context when handling of a servlet or filter entry
 * point starts and ends. onMethodBeginTracked gets the request and response from the intercepted
 * arguments through the subclass hook getRequestAndResponse and drops any the reflectors cannot
 * wrap. If the context is not already in a client request, it reports a filter start, preferring a
 * context tied to the async request in the shared map, and caches the request/response pair. It
 * returns true as state only in that case, and onMethodEndTracked sends notifyFilterEnd only for
 * non-null state, so starts and ends stay paired when calls nest. While debug logging is on, a
 * per-thread counter is raised on begin and lowered on end to indent nested log lines.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3ReflectionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.AgentEUMConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ResponseReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * A ABC for logic employed by end-user monitoring a wrapping around the entry-point into a servlet or servlet filter.
 */
public abstract class AEUMContextInterceptor extends AFastTrackedMethodInterceptor
{
	private static final String FILTER_LOGGER_NAME = "com.fenvetra.eum.EUMContext";
	/**
	 * One logger for all subclasses; whether debug is enabled also changes control flow, because
	 * reentrant calls are only examined further with debug on.
	 */
	private static final IADLogger logger = ADLoggerFactory.getLogger(FILTER_LOGGER_NAME);

	/**
	 * Keyed by the underlying servlet request; read only by getAssociatedEumContext to find a
	 * context tied to an async request.
	 */
	private final AsyncPayloadContextMap async2ContextMap;

	public AEUMContextInterceptor(AsyncPayloadContextMap async2ContextMap) {
		this.async2ContextMap = async2ContextMap;
	}

	/**
	 * Returns an array whose slots 0 and 1 are the request and response, or null when there are
	 * none. A ReflectionException makes onMethodBeginTracked return null, so no filter start is
	 * reported.
	 */
	protected abstract Object[] getRequestAndResponse(Object[] interceptedMethodParams) throws ReflectionException;

	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
		// When EUM is disabled, this returns before the indent is raised; the end side checks the
		// same flag before lowering it.
		if (!AgentEUMConfiguration.getInstance().isEnabled()) {
			return null;
		}
		if (logger.isDebugEnabled()) {
			// In debug log, indent if EUM context is checking resources and hits this interceptor again
			LogIndent.INSTANCE.set(LogIndent.INSTANCE.get() + 1);
		}
		// The context is per-thread state owned by the transaction monitor; every start and end
		// notification below goes to it.
		IEndUserDataContext eumContext = TransactionMonitoringService.getTransactionMonitor().getEUMContext();
		// Reentrant calls are only examined further when debug logging is on
		if (eumContext.isInClientRequest() && !logger.isDebugEnabled()) {
            return null;
        }

		Object request = null;
		Object response = null;
		try {
			Object[] requestAndResponse = getRequestAndResponse(paramValues);
			// Slots beyond index 1 are ignored, so an argument array with extra parameters is
			// accepted as is.
			assert requestAndResponse == null || requestAndResponse.length >= 2;

			if (requestAndResponse != null) {
                request = requestAndResponse[0];
                response = requestAndResponse[1];
				// An unwrappable request is set to null rather than ending the call. The filter
				// start is still reported, but without a request, so there is no async lookup and
				// no caching.
				if (!RequestReflector.getInstance().canWrap(request)) {
					logger.warn("Intercepted request object has wrong type: " + request.getClass().getName());
					request = null;
				}
				if (!ResponseReflector.getInstance().canWrap(response)) {
					logger.warn("Intercepted request object has wrong type: " + response.getClass().getName());
					response = null;
				}
			}
		} catch (ReflectionException e) {
			// Logging is skipped for exceptions flagged as cached. In both cases null is returned,
			// so onMethodEndTracked treats the call as not started.
			if (!e.isCached()) {
				logger.error("getRequestAndResponse reflection failed", e);
			}

			return null;
		}
		if (logger.isDebugEnabled()) {
			logger.debug(getLogIndent() + "Filter start: " + getDebugInfo(className, methodName, request));
		}
		// Checked again here because, with debug on, reentrant calls get this far only so they can
		// be logged.
		if (!eumContext.isInClientRequest()) {
			notifyFilterStart(request, eumContext);
			// Caching needs both objects. If either was dropped as unwrappable, only the start is
			// reported.
			if (request != null && response != null) {
				// Cache request and response
				eumContext.notifyGotRequestResponse(request, response, RequestReflector.getInstance(), ResponseReflector.getInstance());
			}
			// Non-null state tells onMethodEndTracked to send the matching notifyFilterEnd.
			return true;
		} else {
			if (logger.isDebugEnabled())
				logger.debug(getLogIndent()+"...called reentrantly, so ignoring.");
			return null;
		}
	}

	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
		if (!AgentEUMConfiguration.getInstance().isEnabled()) {
		    return;
		}
		
		if (logger.isDebugEnabled()) {
            // Extract the request only to log its URL
            Object request = null;
            try {
                Object[] requestAndResponse = getRequestAndResponse(paramValues);
                if (requestAndResponse != null) {
                    // If reflection fails, the request stays null and the log line shows the URL
                    // as unknown.
                    request = requestAndResponse[0];
                }
            } catch (ReflectionException e) {
                // ignore
            }
			logger.debug(getLogIndent() + "Filter end: " + getDebugInfo(className, methodName, request));
		}

		// State is non-null only when begin reported a start. Reentrant or skipped begins
		// therefore end without notifying the context.
		if (state != null) {
			IEndUserDataContext eumContext = TransactionMonitoringService.getTransactionMonitor().getEUMContext();
			eumContext.notifyFilterEnd();
		} else {
			if (logger.isDebugEnabled())
				logger.debug(getLogIndent()+"...start was ignored, so ignoring.");
		}
		if (logger.isDebugEnabled()) {
			// Lowers the per-thread indent raised at begin, so a nested interception logs one
			// level deeper than the call that contains it.
			LogIndent.INSTANCE.set(LogIndent.INSTANCE.get() - 1);
		}
	}

	@Override
	public boolean shouldCallOnMethodEnd() {
		// End must run so the context receives notifyFilterEnd and the debug indent is restored.
		return true;
	}

	public boolean shouldPassParamsToOnMethodBegin() {
		// Arguments are required because the request and response are read from them.
		return true;
	}

	/**
	 * With async lookup enabled and a request present, a context found for that request goes to
	 * notifyFilterStart(ctx). A null request, a disabled lookup or no match falls back to
	 * notifyFilterStart().
	 */
	private void notifyFilterStart(Object request, IEndUserDataContext eumContext) {
		// Prefer the EUM context associated with the async request, if there is one
		if (AgentEUMConfiguration.getInstance().isDefaultEnableAsync2EumContextLookup() && request != null) {
			IEndUserDataContext associatedCtx = getAssociatedEumContext(request);
			if (associatedCtx != null) {
				eumContext.notifyFilterStart(associatedCtx);
				return;
			}
		}
		eumContext.notifyFilterStart();
	}

	/**
	 * Unwraps to the actual servlet request, which is the map key. A null at either step or a
	 * reflection error returns null, and the caller then falls back.
	 */
	private IEndUserDataContext getAssociatedEumContext(Object request) {
		try {
			Object actualServletRequest = Servlet3ReflectionUtil.getActualServletRequest(request);
			if (actualServletRequest == null) {
				return null;
			}
			AsyncTransactionContext atc = this.async2ContextMap.get(actualServletRequest);
			if (atc == null)
				return null;

			return atc.getEUMCtx();
		} catch (ReflectionException e) {
			if (!e.isCached()) {
				logger.error("getActualServletRequest failed",e);
			}
			return null;
		}
	}

	private String getDebugInfo(String className, String methodName, Object request) {
		// For example, className Foo, methodName doFilter and a null request give "Foo.doFilter().
		// Request URL: unknown".
		return className + "." + methodName + "(). Request URL: " + (request != null ? RequestReflector.getInstance().getURI(request) : "unknown");
	}

	private static String getLogIndent() {
		return StringOperations.indent(LogIndent.INSTANCE.get());
	}

	private static class LogIndent {
		/**
		 * Each thread has its own depth starting at 0, so nesting is counted per thread without
		 * locking.
		 */
		private static final ThreadLocal<Integer> INSTANCE = new ThreadLocal<Integer>() {
			protected Integer initialValue() { return 0; }
		};
	}
}
