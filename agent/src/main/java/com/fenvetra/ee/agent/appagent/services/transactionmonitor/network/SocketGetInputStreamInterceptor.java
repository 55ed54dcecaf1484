/*
 * Interceptor whose end hook turns a returned InputStream into further instrumentation: the
 * stream's runtime class is handed to JavaSocketRuleApplier.instrumentSocketInputStreamClass. The
 * begin hook returns null and keeps no state. The end hook works only because
 * shouldCallOnMethodEnd and shouldPassReturnValueToOnMethodEnd both return true.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;

import java.io.InputStream;

public class SocketGetInputStreamInterceptor extends AFastTrackedMethodInterceptor {
	/**
	 * Taken from the ordinal of the registry's Id enum entry; getInterceptorId reports it.
	 */
	private static final int id = FastInterceptorClassRegistry.Id.SocketGetInputStreamInterceptor.ordinal();
	private static final String NAME = "com.fenvetra.SocketGetInputStreamInterceptor";
	private static final String DESCRIPTION = "socket.interceptor getInputStream";
	private final JavaSocketRuleApplier socketRuleApplier;

	public SocketGetInputStreamInterceptor(JavaSocketRuleApplier socketRuleApplier) {
		this.socketRuleApplier = socketRuleApplier;
	}

	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
			int transformationId) {
		return null;
	}

	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
		// Passes the concrete class of the returned stream rather than its declared type, so a
		// subclass returned at run time is the class handed on. Null and non-InputStream results
		// are ignored.
		if (returnValue != null && returnValue instanceof InputStream)
			socketRuleApplier.instrumentSocketInputStreamClass(((InputStream) returnValue).getClass());
	}

	public int getInterceptorId() {
		return id;
	}

	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}

	public boolean shouldPassReturnValueToOnMethodEnd() {
		return true;
	}

	@Override
	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESCRIPTION;
	}

}
