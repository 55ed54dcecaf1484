/*
 * Suspends transaction propagation while InitialContext.lookup runs, the method JNDIRuleApplier
 * binds this interceptor to. On entry it sets doNotPropagate on the current transaction context
 * and returns that context as call state. On exit it receives the state back and clears the flag.
 * With no active transaction the entry returns null and the exit does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jndi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class InitialContextInterceptor extends AFastTrackedMethodInterceptor {

	/**
	 * The interceptor's id is the ordinal of its entry in the fast interceptor registry enum, so
	 * reordering that enum changes this value.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.InitialContextInterceptor.ordinal();

	static final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.tm.jndi.InitialContextInterceptor");
	private static final String NAME = "com.fenvetra.InitialContextInterceptor";

	private static final String DESCRIPTION = "data.InitialContext";

	@Override
	public int getInterceptorId() {
		return ID;
	}

	public boolean shouldPassParamsToOnMethodBegin() {
		return false;
	}

	@Override
	public boolean shouldCallOnMethodEnd() {
		// Must stay true: without the end callback the doNotPropagate flag set on entry would
		// never be cleared.
		return true;
	}

	public boolean shouldPassReturnValueToOnMethodEnd() {
		return false;
	}

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
			int transformationId) {
		ICurrentTransactionContext context = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
		if (context != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Setting flag doNotPropagate in "
						+ MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues));
			}

			// The flag stays set across the whole lookup, including any nested calls that run on
			// this transaction's context.
			context.setDoNotPropagate(true);
		}
		// The returned context is handed back as the state argument of onMethodEndTracked, which
		// is how the exit finds the same transaction without looking it up again.
		return context;
	}

	@Override
	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
		// Null state means no transaction was active when the lookup began, so there is no flag to
		// clear.
		if (state == null) {
			return;
		}
		ICurrentTransactionContext context = (ICurrentTransactionContext) state;

		if (logger.isDebugEnabled()) {
			logger.debug("Un-setting flag doNotPropagate in "
					+ MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues,
							thrownException, returnValue));
		}
		// Sets false rather than restoring the earlier value, so the flag is cleared even if it
		// was already true before this lookup began.
		context.setDoNotPropagate(false);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

}
