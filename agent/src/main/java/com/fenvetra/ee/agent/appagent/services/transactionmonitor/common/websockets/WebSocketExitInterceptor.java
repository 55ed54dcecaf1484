/*
 * Intercepts sends on a WebSocket basic remote as exit calls of type WEBSOCKET. Each call is
 * wrapped in a WebSocketExitCall bound to the invoked remote, and WebSocketBackendResolver
 * resolves the backend at method begin. The interceptor reports metrics and adds the endpoint to
 * snapshot details. It does no transaction correlation, so both propagate methods are empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class WebSocketExitInterceptor extends AFastTransactionExitPointInterceptor {
	/**
	 * The ordinal of the registry enum entry serves as this interceptor's numeric id.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.WebSocketExitInterceptor.ordinal();
	private static final String NAME = "com.fenvetra.tm.WebSocketExitInterceptor";
	private static final String DESCRIPTION = "exit.websocket.Basic";

	@Override
	protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
			Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
		// invokedObject is the remote the send was called on; WebSocketSessions later maps it to
		// an endpoint.
		WebSocketExitCall cec = new WebSocketExitCall(this, invokedObject);
		return cec;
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
	protected boolean isMetricsReporter() {
		return true;
	}

	/**
	 * The backend is resolved when the send begins instead of when it ends.
	 */
	@Override
	protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
		return true;
	}

	@Override
	protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context,
			CurrentExitCall exitCall) {
		// Every call resolves through the one shared resolver, whatever its arguments.
		return WebSocketBackendResolver.getInstance();
	}

	/**
	 * Correlation is off at both begin and end, so nothing is added to outgoing messages.
	 */
	@Override
	protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
		return false;
	}

	@Override
	protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
		return false;
	}

	/**
	 * Empty because no correlation is done for WebSocket sends.
	 */
	@Override
	protected void propagateTransactionContext(Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context,
			int transformationId) {
	}

	/**
	 * Empty for the same reason: no trace context is carried on the frames.
	 */
	@Override
	protected void propagateTraceContext(Object invokedObject, Object[] paramValues,
			Throwable thrownException, Object returnValue, TraceContext traceContext) {
	}

	@Override
	protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {
		// Guards the cast in case another exit call type reaches this method.
		if (currentExitCall instanceof WebSocketExitCall) {
			WebSocketExitCall wec = (WebSocketExitCall) currentExitCall;
			final String detailString = wec.getEndpoint();
			// Snapshots get the endpoint path only when the remote was mapped; otherwise the
			// detail string is left unset.
			if (detailString != null) {
				exitCallDetail.setDetailString(wec.getEndpoint());
			}
		}
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.WEBSOCKET;
	}
}
