/*
 * Supplies the payload used to complete an asynchronous transaction in Play applications before
 * 2.5. Most completion behaviour is inherited from the superclass; this class adds its registry
 * id, name and description. It finds the payload by picking a Netty message event out of the
 * intercepted method's parameters and reading that event's message through a reflective getter.
 * When no suitable event is found, the payload is null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCustomHttpCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PlayPre25AsyncContextCompletionInterceptor extends AAsyncContextCustomHttpCompletionInterceptor {

	private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async.PlayPre25AsyncContextCompletionInterceptor");

	/**
	 * The id is the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id changes
	 * the value this interceptor reports.
	 */
	private static final int ID                 = FastInterceptorClassRegistry.Id.PlayPre25AsyncContextCompletionInterceptor.ordinal();
	private static final String NAME            = "com.fenvetra.PlayPre25AsyncContextCompletionInterceptor";
	private static final String DESCRIPTION     = "async2.PlayPre25AsyncContextCompletionInterceptor";

	@Inject
	public PlayPre25AsyncContextCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap,
			AsyncTransactionUtil transactionUtil, NettyHttpResponseReflector nettyResponseReflector,
			ThreadLocalManager threadLocalManager) {

		super(asyncPayloadContextMap, transactionUtil, nettyResponseReflector, threadLocalManager);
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
	protected Object getPayload(Object invokedObject, Object[] paramValues) {
		Object payload = null;

		Object request = getRequest(paramValues);

		if (request != null) {
			// Reads the event's message through the reflective getter chain. If getRequest found
			// nothing, payload stays null and that null is what gets logged and returned.
			payload = ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, "message");
		}

		logger.debugParams("GetterChain used is {} and payload is {}", new Object[]{"message", payload});


		return payload;
	}

	/**
	 * With 7 or more parameters only index 6 is examined, with exactly 6 only index 5, and with 5
	 * or fewer or a null array the result is null. For example, a 6-element array whose last entry
	 * is an OrderedUpstreamMessageEvent returns that entry.
	 */
	private Object getRequest(Object[] paramValues) {
		if (paramValues != null) {
			Object request = null;
			// The message event is taken from the 7th parameter, or the 6th if there are fewer
			if (6 < paramValues.length) {
				request = paramValues[6];
			} else if (5 < paramValues.length) {
				request = paramValues[5];
			}

			// Matching uses the simple class name only. A class with that name in any package is
			// accepted, and a subclass with a different name is rejected. When index 6 holds some
			// other object, index 5 is not tried.
			if (request != null && "OrderedUpstreamMessageEvent".equals(request.getClass().getSimpleName())) {
				return request;
			}
		}

		return null;
	}
}
