/*
 * Abstract exit-point interceptor for socket calls that configures its base class through flag
 * methods: it resolves the backend host when the intercepted method begins, and it neither
 * correlates transactions nor reports metrics. Both context-propagation hooks throw
 * UnsupportedOperationException, consistent with the correlator flag being false. Subclasses must
 * supply identifyBackendHost, which turns the intercepted call's environment into a HostInfo.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.socket;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HostInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public abstract class SocketHostResolveInterceptor extends ATransactionExitPointInterceptor {
	
	private static final String NAME = "com.fenvetra.SocketHostResolveInterceptor";
	  
	private static final String DESCRIPTION = "exit.socket.HoltResolve";
	
	public static final String SOCKET_FIELD = "socket";
	public static final String SOCKET_GET_INETADDRESS_METHOD = "getInetAddress";
	public static final String SOCKET_GET_PORT_METHOD = "getPort";
	
	
	@Override
	protected boolean isTransactionCorrelator() {
		// False here, which is why propagateTransactionContext and propagateTraceContext can throw
		// instead of doing work.
		return false;
	}


	@Override
	protected boolean isHostResolverOnMethodBegin() {
		// Host resolution happens at method entry rather than exit, so the backend is known before
		// the write executes.
		return true;
	}


	@Override
	protected boolean isMetricsReporter() {
		return false;
	}


	@Override
	protected void propagateTransactionContext(MethodExecutionEnvironment methodExecutionEnvironment,
			ICurrentTransactionContext currTransactionContext) {
		// Reaching this means the interceptor is being used as a correlator, contrary to
		// isTransactionCorrelator returning false.
		throw new UnsupportedOperationException();
	}


	@Override
	protected void propagateTraceContext(MethodExecutionEnvironment methodExecutionEnvironment,
			TraceContext traceContext) {
		throw new UnsupportedOperationException();
	}


	@Override
	protected TransactionExitPointType getExitPointType() {
		// Tags every exit call recorded by this interceptor as a SOCKET exit point.
		return TransactionExitPointType.SOCKET;
	}



	/**
	 * Snapshots get no extra call details beyond what the base class records.
	 */
	@Override
	protected void addBackendCallDetailsForSnapshot(MethodExecutionEnvironment methodExecutionEnvironment,
			SnapshotExitCall exitCallDetail) {
		// nothing
	}


	/**
	 * Subclasses derive the remote host from the intercepted call's environment.
	 */
	protected abstract HostInfo identifyBackendHost(MethodExecutionEnvironment methodExecutionEnvironment);
	

	@Override
	public String getName() {
		return NAME;
	}


	public String getDescription() {
		return null;
	}

}
