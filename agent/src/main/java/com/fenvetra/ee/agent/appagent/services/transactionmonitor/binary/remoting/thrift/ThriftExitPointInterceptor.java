/*
 * Exit-point interceptor for outgoing Thrift client calls. For each call it creates a
 * ThriftCurrentExitCall, unless custom monitoring of "THRIFT" is disabled in the exit-call config.
 * It resolves the backend at method begin through one shared ThriftBackendResolver and reports
 * metrics. It fills the snapshot exit-call details with a display-name mapping and the resolver's
 * properties for the call. Transaction correlation is switched off at both begin and end, and both
 * propagate methods are empty, so this class writes no transaction or trace context into the call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.thrift.ThriftCurrentExitCall;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class ThriftExitPointInterceptor extends
		AFastTransactionExitPointInterceptor {

	private static final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.tm.thrift.ThriftExitPointInterceptor");

	private static final String NAME = "com.fenvetra.ThriftExitPointInterceptor";

	private static final String DESC = "exit.thrift.Exit";

	/**
	 * One resolver instance serves every call and thread, both for resolving the backend and for
	 * the properties added to snapshots.
	 */
	private static final ThriftBackendResolver BACKEND_RESOLVER = ThriftBackendResolver
			.getInstance();

	private static final int ID = FastInterceptorClassRegistry.Id.ThriftExitPointInterceptor
			.ordinal();

	@Override
	protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
			AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
			Object invokedObject, String className, String methodName,
			Object[] paramValues, int transformationId) {
		// Returning null means no Thrift exit call object is created while custom monitoring for
		// THRIFT is disabled.
		if (TransactionMonitoringService.getTransactionMonitor()
				.getExitCallMonitoringConfig().disableCustomMonitoring("THRIFT")) {
			return null;
		}
		return new ThriftCurrentExitCall(aFastTransactionExitPointInterceptor);
	}

	public int getInterceptorId() {
		return ID;
	}

	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESC;
	}

	@Override
	protected boolean isMetricsReporter() {
		return true;
	}

	@Override
	protected boolean isHostResolverOnMethodBegin(
			CurrentExitCall currentExitCall) {
		// Returns true for every exit call, so the host is resolved at method begin rather than at
		// end.
		return true;
	}

	@Override
	protected IFastBackendResolver getBackendResolver(Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue,
			IRequestDataStore context, CurrentExitCall exitCall) {
		return BACKEND_RESOLVER;
	}

	@Override
	protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
		// Correlation is off at begin and at end alike, so this interceptor only records the call.
		return false;
	}

	@Override
	protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
		return false;
	}

	/**
	 * Left empty, so no transaction context is attached to the outgoing call here.
	 */
	@Override
	protected void propagateTransactionContext(Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue,
			ICurrentTransactionContext context, int transformationId) {
	}

	/**
	 * Left empty, so no trace context is attached to the outgoing call either.
	 */
	@Override
	protected void propagateTraceContext(Object invokedObject,
			Object[] paramValues, Throwable thrownException,
			Object returnValue, TraceContext traceContext) {
	}

	@Override
	protected void addBackendCallDetailsForSnapshot(
			CurrentExitCall currentExitCall, Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue,
			SnapshotExitCall exitCallDetail) {
		ITransactionSnapshotService snapshotService = TransactionMonitoringService
				.getTransactionMonitor().getSnapshotService();
		// Nested class names are shown with dots: com.example.Calc$Client becomes "Thrift Client -
		// com.example.Calc.Client".
		snapshotService.addClassMapping(className, CallType.THRIFT,
				"Thrift Client - " + className.replace('$', '.'));
		// The properties come from the shared resolver's getPropertiesForThisCall.
		exitCallDetail.setProperties(BACKEND_RESOLVER.getPropertiesForThisCall());
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.THRIFT;
	}

}
