/*
 * Clears endpoint mappings when a WebSocket session closes. At method begin it finds the first
 * argument that is a javax.websocket.Session and removes each of that session's message handlers
 * from WebSocketSessions. The session's basic remote mapping is not touched here. Reflection
 * failures are logged and never thrown back into the application.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Set;

/**
 * Removes the message listeners of a closing WebSocket session
 *
 */
public class WebSocketOnCloseInterceptor extends AFastTrackedMethodInterceptor {

	private static final int ID = FastInterceptorClassRegistry.Id.WebSocketOnCloseInterceptor.ordinal();
	private final static String NAME = "com.fenvetra.tm.WebSocketOnCloseInterceptor";
	private final static String DESC = "entry.websocket.OnClose";

	private static final IADLogger logger =
			ADLoggerFactory.getLogger("com.fenvetra.tm.WebSocketOnCloseInterceptor");

	@Override
	public int getInterceptorId() {
		return ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESC;
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		// The arguments are needed to locate the closing session.
		return true;
	}

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
			int transformationId) {

		if (!WebSocketConfiguration.isEnabled()) {
			return null;
		}

		try
		{
			// Close methods with no arguments carry no session and are skipped.
			if (paramValues == null || paramValues.length <= 0) {
				return null;
			}

			Object session = null;
			// Takes the first non-null argument assignable to Session; for example, arguments
			// (Session, CloseReason) select index 0.
			for (int i = 0; i < paramValues.length; i++) {
				if (paramValues[i] != null &&
						ReflectionUtility.isAssignableFrom("javax.websocket.Session",
								paramValues[i])) {
					session = paramValues[i];
					break;
				}
			}
			if (session == null) {
				return null;
			}

			// Handlers are read at close time, so those already removed through the remove
			// interceptor are no longer in the set.
			Set messageHandlers = (Set) ReflectionUtility.invokeMethod(session, "getMessageHandlers");
			if (messageHandlers != null) {
				for (Object messageHandler : messageHandlers) {
					WebSocketSessions.removeMessageListener(messageHandler);
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Removed " + messageHandlers.size() + " WebSocket message listeners");
				}
			}
		} catch (ReflectionException e) {
			if (!e.isCached()) {
				logger.warn("Failed to remove session mappings", e);
			}
		} catch (ClassNotFoundException e) {
			// unexpected - log an exception
			logger.warn("Unexpected ClassNotFoundException: " + e.getLocalizedMessage(), e);
		}

		// Always returns null, because no state is passed to onMethodEndTracked.
		return null;
	}

	@Override
	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue, int transformationId) {
	}
}
