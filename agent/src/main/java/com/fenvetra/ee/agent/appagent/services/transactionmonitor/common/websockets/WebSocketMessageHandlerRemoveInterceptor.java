/*
 * Removes a message handler's endpoint mapping when a handler is taken off a session. It runs at
 * method begin and uses the handler passed as the first argument.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;

/**
 * Removes the disassociated listener
 *
 */
public class WebSocketMessageHandlerRemoveInterceptor extends AFastTrackedMethodInterceptor {

	private static final int ID = FastInterceptorClassRegistry.Id.WebSocketMessageHandlerRemoveInterceptor.ordinal();
	private final static String NAME = "com.fenvetra.tm.WebSocketMessageHandlerRemoveInterceptor";
	private final static String DESC = "entry.websocket.MessageHandlerRemove";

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
		// Needed, or paramValues would not carry the handler being removed.
		return true;
	}

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
			int transformationId) {

		if (!WebSocketConfiguration.isEnabled()) {
			return null;
		}

		// The handler is assumed to be the first argument; calls with no arguments or a null first
		// argument are ignored.
		if (paramValues != null && paramValues.length > 0) {
			Object messageHandler = paramValues[0];
			if (messageHandler != null) {
				WebSocketSessions.removeMessageListener(messageHandler);
			}
		}
		return null;
	}

	@Override
	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue, int transformationId) {
	}

}
