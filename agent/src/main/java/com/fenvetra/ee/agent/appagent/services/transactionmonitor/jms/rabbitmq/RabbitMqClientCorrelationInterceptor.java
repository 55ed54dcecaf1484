/*
 * Intercepts RabbitMQ client calls only to write correlation and trace context headers into the
 * first call argument, using the injected header helper. It creates no exit call, supplies no
 * backend resolver and reports no metrics, so the inherited exit-point flow runs correlation
 * alone, and only on method begin. Both header paths are skipped when custom correlation for
 * RABBIT_MQ is disabled in the monitor's exit-call config. At method end the helper is reset for
 * the same argument before the inherited end handling runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RabbitMqClientCorrelationInterceptor extends
		AFastTransactionExitPointInterceptor {
	/**
	 * The id is this interceptor's position in the registry enum, so reordering that enum changes
	 * it.
	 */
	private static final int ID =
		FastInterceptorClassRegistry.Id.RabbitMqClientCorrelationInterceptor.ordinal();
	
	private static final String NAME = "com.fenvetra.tm.jms.RabbitMqClientCorrelationInterceptor";
	
	private final ITransactionMonitor txMonitor;
	private final RabbitMqClientHeaderInjectionHelper injectionHelper;

	@Inject
	public RabbitMqClientCorrelationInterceptor(AFTEPConstructorArgs args,
			RabbitMqClientHeaderInjectionHelper injectionHelper) {
		this.txMonitor = args.getTransactionMonitor();
		this.injectionHelper = injectionHelper;
	}
	
	@Override
	protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
			AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
			Object invokedObject, String className, String methodName,
			Object[] paramValues, int transformationId) {
		// Returning null means this interceptor tracks no exit call of its own.
		return null;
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
		return NAME;
	}
	
	@Override
	protected boolean isMetricsReporter() {
		return false;
	}
	
	@Override
	protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
		return false;
	}

	@Override
	protected IFastBackendResolver getBackendResolver(Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue,
			IRequestDataStore context, CurrentExitCall exitCall) {
		return null;
	}

	@Override
	protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
		// Headers must be in place before the call runs, so correlation happens at begin and not
		// at end.
		return true;
	}

	@Override
	protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
		return false;
	}

	@Override
	protected void propagateTransactionContext(Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue,
			ICurrentTransactionContext context, int transformationId) {
		if(txMonitor.getExitCallMonitoringConfig().disableCustomCorrelation("RABBIT_MQ")) {
			return;
		}
		// Without a transaction context the disabling header is written instead, so every call not
		// turned off by config receives a header. With a context, the header is built from the
		// context's current exit call.
		String header = context != null
					? TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall())
					: TransactionCorrelator.getDisablingCorrelationHeader();
		injectionHelper.addCorrelationHeader(paramValues[0], header);
	}

	@Override
	protected void propagateTraceContext(Object invokedObject,
			Object[] paramValues, Throwable thrownException,
			Object returnValue, TraceContext traceContext) {
		if (txMonitor.getExitCallMonitoringConfig().disableCustomCorrelation("RABBIT_MQ")) {
			return;
		}
		String traceparentHeader = traceContext.getTraceparent();
		// Trace headers are added only when a traceparent exists. Tracestate may be null and is
		// passed on unchanged.
		if (traceparentHeader == null) {
			return;
		}
		String tracestateHeader = traceContext.getTracestate();
		injectionHelper.addTraceContextHeaders(paramValues[0], traceparentHeader, tracestateHeader);
	}
	
	@Override
	public void onMethodEndTracked(Object state, Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue, int transformationId) {
		// The reset runs before super, on paramValues[0], the same argument the headers were
		// written into.
		injectionHelper.reset(paramValues[0]);
		super.onMethodEndTracked(state, invokedObject, className, methodName,
				paramValues, thrownException, returnValue, transformationId);
	}

	@Override
	protected void addBackendCallDetailsForSnapshot(
			CurrentExitCall currentExitCall, Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue,
			SnapshotExitCall exitCallDetail) {
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.JMS;
	}
}
