/*
 * Runs after a WebSocket session method returns and records which endpoint path that session
 * belongs to. All of the session's message handlers and its basic remote are mapped to the request
 * URI path in WebSocketSessions. Sends on that remote can then be attributed to the endpoint by
 * WebSocketExitCall. Nothing is recorded while tracking is disabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.URI;
import java.util.Set;

/**
 * Registers the websocket session's message listeners and basic remote against the session's endpoint.
 * The latter maps sends on the remote to this session's endpoint for exit call correlation.
 *
 */
public class WebSocketMessageHandlerAddInterceptor extends AFastTrackedMethodInterceptor {

	private static final int ID = FastInterceptorClassRegistry.Id.WebSocketMessageHandlerAddInterceptor.ordinal();
	private final static String NAME = "com.fenvetra.tm.WebSocketMessageHandlerAddInterceptor";
	private final static String DESC = "entry.websocket.MessageHandlerAdd";

	private static final IADLogger logger =
			ADLoggerFactory.getLogger("com.fenvetra.tm.WebSocketMessageHandlerAddInterceptor");
	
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
	public boolean shouldCallOnMethodEnd() {
		// The work happens at method end, so handlers added by the intercepted call are already in
		// the session's set.
		return true;
	}

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
			Object[] paramValues, int transformationId) {
		// No state is needed between begin and end.
		return null;
	}

	@Override
	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

		// Checked per call, so turning tracking off takes effect at once without removing
		// instrumentation.
		if (!WebSocketConfiguration.isEnabled()) {
			return;
		}

		try {
			// invokedObject is the session, reached by reflection; URI.getPath returns null for
			// opaque URIs such as "mailto:x", and then nothing is registered.
			URI uri = (URI)ReflectionUtility.invokeMethod(invokedObject, "getRequestURI");
			String requestUri = uri.getPath();

			if (requestUri != null) {
				Set messageHandlers = (Set)ReflectionUtility.invokeMethod(invokedObject, "getMessageHandlers");
				if (messageHandlers != null) {
					// The whole handler set is registered each time, so handlers already mapped
					// are associated again with the same path.
					for (Object messageHandler : messageHandlers) {
						WebSocketSessions.associateMessageListenerToEndpoint(messageHandler, requestUri);
					}
				}
				// The basic remote is mapped even when the session has no handlers.
				Object basicRemote = ReflectionUtility.invokeMethod(invokedObject, "getBasicRemote");
				WebSocketSessions.associateRemoteToEndpoint(basicRemote, requestUri);
			}
		} catch (ReflectionException e) {
			// A failure leaves this session unmapped; the warning is logged only when the
			// exception is not flagged as cached.
			if (!e.isCached()) {
				logger.warn("Failed to save mappings for WebSocket session", e);
			}
		}
	}
}
