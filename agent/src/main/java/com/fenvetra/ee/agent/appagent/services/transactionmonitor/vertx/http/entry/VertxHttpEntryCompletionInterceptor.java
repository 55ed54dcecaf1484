/*
 * Completes a Vert.x HTTP entry transaction by using the asynchronous completion logic of
 * AAsyncContextCustomHttpCompletionInterceptor. On method begin, it first looks up the HTTP server
 * connection of the intercepted object. It then clears the cross-thread correlation info the
 * transaction monitor holds for that connection, and only then passes control to the superclass.
 * The intercepted object itself is the payload for the entry to complete. The response object for
 * cookie injection is read from its "response" field, or is the object itself when that field
 * cannot be read.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCustomHttpCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpReflectorUtils;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VertxHttpEntryCompletionInterceptor extends AAsyncContextCustomHttpCompletionInterceptor
{

	private static final String INTERCEPTOR = "VertxHttpEntryCompletionInterceptor";
	private static final String NAME = "com.fenvetra." + INTERCEPTOR;
	private static final String DESC = "entry.vertx.http." + INTERCEPTOR;
	private static final int ID = FastInterceptorClassRegistry.Id.VertxHttpEntryCompletionInterceptor.ordinal();
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.http." + INTERCEPTOR);
	/**
	 * Taken from the service once in the constructor and reused on every call.
	 */
	private final TransactionMonitor txMonitor;
	private final VertxHttpReflectorUtils vertxHttpReflectorUtils;

	@Inject
	public VertxHttpEntryCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil, VertxNettyHttpResponseReflector vertxNettyHttpResponseReflector, ThreadLocalManager threadLocalManager, VertxHttpReflectorUtils vertxHttpReflectorUtils, TransactionMonitoringService tms)
	{
		super(asyncPayloadContextMap, transactionUtil, vertxNettyHttpResponseReflector, threadLocalManager);

		this.vertxHttpReflectorUtils = vertxHttpReflectorUtils;
		this.txMonitor = tms.getTransactionMonitorInstance();
	}

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
	{
		Object conn = vertxHttpReflectorUtils.getHttpServerConnection(logger, invokedObject);
		// A null connection skips the cleanup, and the superclass call below still runs.
		if (conn != null) {
			// This runs before the superclass handling, so correlation info tied to this
			// connection is gone by the time completion logic runs.
			txMonitor.removeObjectAcrossThreadsCorrelationInfo(conn);
		}

		return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
	}

	@Override
	protected Object getPayload(Object invokedObject, Object[] paramValues)
	{
		// Returns the intercepted object unchanged. Any lookup by payload therefore depends on the
		// superclass and its payload map receiving this same object.
		logger.debugParams("Will complete the entry with payload {}", invokedObject);
		return invokedObject;
	}


	public int getInterceptorId()
	{
		return ID;
	}

	public String getName()
	{
		return NAME;
	}

	public String getDescription()
	{
		return DESC;
	}

	@Override
	protected Object getHttpResponseObject(Object invokedObject, Object[] paramValues)
	{
		Object response;
        try {
            // The third argument is passed as true, as in the other reflective field reads in this
            // package.
            response = ReflectionUtility.getField(invokedObject, "response", true);
        } catch (ReflectionException e1) {
            // Any ReflectionException, such as a missing field, falls back to the intercepted
            // object so the superclass still receives a non-null response target.
            logger.debug("Returning invoked object to inject cookies");
            response = invokedObject;
        }
    	return response;
	}
}
