/*
 * Consumer-side activity interceptor for Mule 4.1 flows that runs the inherited
 * ActivityInProcessConsumerInterceptor begin logic only when no transaction is already current.
 * The constructor passes the lazy transaction monitoring service and the correlation repository to
 * the superclass, and keeps the TransactionMonitor from ATEPConstructorArgs for its own check. The
 * remaining overrides supply the identity strings and the logger name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MuleV41ConsumerInterceptor extends ActivityInProcessConsumerInterceptor {

	private final static String INTERCEPTOR = "MuleV41ConsumerInterceptor";
	private static final String NAME = "com.fenvetra.mule." + INTERCEPTOR;
	private static final String DESC = "activity.consumer." + INTERCEPTOR;
	private static final String LOGGER_NAME = "com.fenvetra.tm.correlation.customactivity." + INTERCEPTOR;
	/**
	 * Ordinal of the registry enum entry, reported by getInterceptorId(); it changes if the
	 * entries of that enum are reordered.
	 */
	private final static int ID = FastInterceptorClassRegistry.Id.MuleV41ConsumerInterceptor.ordinal();
	private final TransactionMonitor transactionMonitor;

	@Inject
	public MuleV41ConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService, AsyncCorrelationADDRepository asyncCorrelationADDRepository, ATEPConstructorArgs args) {
		super(transactionMonitoringService, asyncCorrelationADDRepository);
		this.transactionMonitor = args.getTransactionMonitor();

	}

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
			int transformationId) {
		// When a current transaction context already exists, the method returns null and none of
		// the superclass begin handling runs, so the superclass never sees calls made inside an
		// existing transaction.
		if (transactionMonitor.getCurrentTransaction() != null) {
			logger.debug("CTC is available, so return");
			return null;
		}
		return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
		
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
	public String getLoggerName() {
		return LOGGER_NAME;
	}

}
