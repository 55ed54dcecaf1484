/*
 * Supplies the HTTP status of a Mule 4.1 response to the inherited AHttpErrorCodeInterceptor flow,
 * which receives the URI extractor and the error code reporter through this constructor.
 * onMethodBeginTracked first checks the current transaction context and skips the superclass
 * entirely once an error is already marked, so the superclass does no status handling for that
 * transaction. getErrorCode turns the first intercepted argument into a status number for the
 * superclass.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MuleV41HttpErrorCodeInterceptor extends AHttpErrorCodeInterceptor {
	private final static String INTERCEPTOR = "MuleV41HttpErrorCodeInterceptor";
	private final static String NAME = "com.fenvetra.mule." + INTERCEPTOR;
	private final static String DESC = "diag.tx." + INTERCEPTOR;
	private final static int ID = FastInterceptorClassRegistry.Id.MuleV41HttpErrorCodeInterceptor.ordinal();
	private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error." + INTERCEPTOR);

	private final TransactionMonitor txMonitor;

	@Inject
	public MuleV41HttpErrorCodeInterceptor(ATEPConstructorArgs args, MuleV41URIExtractor uriExtractor,
			HTTPErrorCodeReporter httpErrorCodeReporter) {
		super(uriExtractor, httpErrorCodeReporter);
		this.txMonitor = args.getTransactionMonitor();
	}

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
			int transformationId) {
		ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
		// A null context falls through to the superclass; only a present context that already has
		// an error flagged stops here.
		if (ctc != null && ctc.isErrorInTransaction()) {
			logger.debug("Error already marked in BT, so return");
			return null;
		}

		return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
	}

	@Override
	protected int getErrorCode(Object invokedObject, Object[] paramValues) {
		// Missing input counts as success: with no usable first argument the method returns 200
		// instead of failing.
		if (paramValues == null || (paramValues.length < 1) || paramValues[0] == null) {
			return 200;
		}

		Integer statusCode = null;
		try {
			// getStatusCode is called by reflection and cast to Integer. For example, a response
			// reporting 503 yields 503, while a null return or a ReflectionException leaves
			// statusCode null and the method falls back to 200.
			statusCode = (Integer) ReflectionUtility.invokeMethod(paramValues[0], "getStatusCode");
		} catch (ReflectionException e) {
			// Exceptions that report isCached() as true are not logged.
			if (!e.isCached())
				logger.debug("Unable to get Status code", e);
		}

		return statusCode != null ? statusCode : 200;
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
