/*
 * Reports a Throwable found as the last argument of an intercepted call as an error on the current
 * transaction. onMethodBeginTracked takes the throwable from extractThrowable and the current
 * transaction from the TransactionMonitor held since construction. It reports to that monitor's
 * error monitor only when both are non-null. The end hook does nothing, and the name, description
 * and id getters return fixed values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MongoDBAsyncConnectionErrorInterceptor extends
		AFastTrackedMethodInterceptor {

	private static final String INTERCEPTOR = "MongoDBAsyncConnectionErrorInterceptor";

	private static final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.tm.error.MongoDBAsyncConnectionErrorInterceptor");

	private static final String NAME = "com.fenvetra.mongo.MongoDBAsyncConnectionErrorInterceptor";
	/**
	 * The ordinal of this interceptor's entry in the registry's Id enum, returned by
	 * getInterceptorId.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.MongoDBAsyncConnectionErrorInterceptor
			.ordinal();
	private static final String DESC = "diag.tx.MongoDBAsyncConnectionErrorInterceptor";

	private final TransactionMonitor txMonitor;

	@Inject
	public MongoDBAsyncConnectionErrorInterceptor(ATEPConstructorArgs args) {
		// Only the transaction monitor is kept from the constructor arguments; every report goes
		// through it.
		this.txMonitor = args.getTransactionMonitor();
	}

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className,
			String methodName, Object[] paramValues, int transformationId) {

		Throwable throwable = extractThrowable(paramValues);
		ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
		// A call with no throwable, or one made outside any transaction, is ignored. Null is
		// returned in both cases because the end hook never reads its state.
		if (throwable != null && ctc != null) {
			logger.debug("Marking connection error in BT invoking MongoDB Async command");
			txMonitor.getErrorMonitor().reportError(
					ErrorObjectFactory.getErrorObject(throwable, null), ctc);
		}

		return null;
	}

	Throwable extractThrowable(Object[] paramValues) {

		// At least two arguments are required, so a lone Throwable argument is not picked up. For
		// example, [result, exception] gives exception, while [exception] and [result, "x"] both
		// give null.
		if (paramValues != null && paramValues.length > 1
				&& paramValues[paramValues.length - 1] instanceof Throwable) {
			logger.trace("MonogDB connection error is present in intercepted call method parameters");
			return (Throwable) paramValues[paramValues.length - 1];
		}

		logger.trace("MonogDB connection error is not present in intercepted call method parameters");
		return null;
	}

	@Override
	public void onMethodEndTracked(Object state, Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue, int transformationId) {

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
		return DESC;
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}
}
