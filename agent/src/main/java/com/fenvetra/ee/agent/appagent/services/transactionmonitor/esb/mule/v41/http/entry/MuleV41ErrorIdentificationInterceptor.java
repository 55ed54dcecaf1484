/*
 * Reports an error on the active business transaction when an intercepted Mule 4.1 method receives
 * a Throwable as its first argument. onMethodBeginTracked pulls that argument through
 * extractThrowable and asks the TransactionMonitor for the current transaction context. Only when
 * both exist does it turn the throwable into an error object for the monitor's error reporter.
 * Nothing is kept between begin and end: begin returns null as its state and onMethodEndTracked
 * does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry;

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
public class MuleV41ErrorIdentificationInterceptor extends AFastTrackedMethodInterceptor {

	private final static String INTERCEPTOR = "MuleV41ErrorIdentificationInterceptor";
	private final static String NAME = "com.fenvetra.mule." + INTERCEPTOR;
	private final static String DESC = "diag.tx." + INTERCEPTOR;
	private final static int ID = FastInterceptorClassRegistry.Id.MuleV41ErrorIdentificationInterceptor.ordinal();
	private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error." + INTERCEPTOR);

	private final TransactionMonitor txMonitor;

	@Inject
	public MuleV41ErrorIdentificationInterceptor(ATEPConstructorArgs args) {
		this.txMonitor = args.getTransactionMonitor();
	}

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
			int transformationId) {
		// Either value may be null; a throwable seen while no transaction is current is dropped
		// without any log line, since only the extraction path logs.
		Throwable throwable = extractThrowable(paramValues);
		ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();

		if (throwable != null && ctc != null) {
			logger.debug("Marking error in BT");
			txMonitor.getErrorMonitor().reportError(ErrorObjectFactory.getErrorObject(throwable, null), ctc);
		}
		return null;
	}

	/*
	 * 
	 * Extract Throwable object from the first argument of paramValues. 
	 * 
	 * @param Object[]
	 *            paramValues.
	 * @return Throwable which is extracted, or null if not available.
	 */
	Throwable extractThrowable(Object[] paramValues) {
		// A null array, an empty array and a null first element all yield null rather than an
		// exception, so onMethodBeginTracked can skip reporting with a single null test.
		if (paramValues == null || (paramValues.length < 1) || paramValues[0] == null) {
			logger.debug("Unable to extract Throwable Object.");
			return null;
		}

		return (Throwable) paramValues[0];
	}

	@Override
	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		// Must stay true: without the parameters onMethodBeginTracked would have no first argument
		// to read a Throwable from.
		return true;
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

}
