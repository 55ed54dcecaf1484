/*
 * Suspends transaction propagation while NamingManager.getInitialContext runs, the method
 * JNDIRuleApplier binds this interceptor to. On entry it marks the current transaction context
 * doNotPropagate and returns it as the call state. On exit it clears the flag on that same
 * context. When no transaction is active nothing is set or cleared.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jndi;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class NamingManagerInterceptor extends AFastTrackedMethodInterceptor {

	/**
	 * The interceptor's id is the ordinal of its registry enum entry, so it depends on that enum's
	 * order.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.NamingManagerInterceptor.ordinal();

	static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jndi.NamingManagerInterceptor");

	private static final String NAME = "com.fenvetra.NamingManagerInterceptor";

	private static final String DESCRIPTION = "exit.NamingManager";

	@Override
	public int getInterceptorId() {
		return ID;
	}

	@Override
	public boolean shouldCallOnMethodEnd() {
		// Required so the flag set on entry is cleared; returning false would leave propagation
		// disabled on the transaction.
		return true;
	}

	@Override
	public Object onMethodBeginTracked(Object toTrack, String className, String methodName, Object[] paramValues, int transformationId) {
		ICurrentTransactionContext context = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
		if (context != null) {
			if(logger.isDebugEnabled()) {
				// Logs only the method name, unlike InitialContextInterceptor, which logs the full
				// invocation.
				logger.debug("Setting flag doNotPropagate in "+methodName);
			}
			context.setDoNotPropagate(true);
		}
		// Becomes the state argument of onMethodEndTracked; null when no transaction is active.
		return context;
	}

	@Override
	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, 
			int transformationId) {
		// Null state means no transaction was current at entry, so there is nothing to undo.
		if (state == null) {
			return;
		}
		ICurrentTransactionContext context = (ICurrentTransactionContext) state;

		if (logger.isDebugEnabled()) {
			logger.debug("Un-setting flag doNotPropagate in " + methodName);
		}
		// Clears the flag unconditionally rather than restoring its value from before this call.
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
