/*
 * Consumer-side interceptor for fork-join tasks that opens a tracked activity context only when
 * the running thread has no current transaction. The begin and end hooks delegate to
 * ActivityInProcessConsumerInterceptor and wrap that work in debug context logging. The value
 * returned at begin becomes the state passed to end. A null state tells the end hook that this
 * interceptor started nothing, so it does no work; otherwise it finishes the activity and removes
 * the request context from the business-transaction context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.log.DebugLogger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ForkJoinTaskConsumer extends ActivityInProcessConsumerInterceptor {

	/**
	 * The interceptor id is the ordinal of the AkkaConsumerInterceptor entry in the fast
	 * interceptor registry.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.AkkaConsumerInterceptor.ordinal();
	private static final String NAME = "com.fenvetra.ForkJoinTaskConsumer";
	private static final String DESCRIPTION = "forkjoin.Consumer";

	/**
	 * The transaction monitor is looked up once, when this singleton is constructed, and reused by
	 * every call.
	 */
	private final TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();

	@Inject
	public ForkJoinTaskConsumer(Lazy<TransactionMonitoringService> transactionMonitoringService,
			AsyncCorrelationADDRepository asyncCorrelationADDRepository) {
		super(transactionMonitoringService, asyncCorrelationADDRepository);
	}
	
	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
			int transformationId) {

		//only apply if there is no current transaction
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        // Returning null here is what makes onMethodEndTracked skip this call, so a task that runs
        // inside an existing transaction is never cleaned up by this interceptor.
        if (ctc != null) {
            return null;
        }
        
		if (logger.isDebugEnabled()) {
			DebugLogger.logDebugContexts(logger, "Before - onMethodBegin", txMonitor);
		}

		// The parent's result becomes the state object that onMethodEndTracked later receives.
		Object result = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);

		if (logger.isDebugEnabled()) {
			DebugLogger.logDebugContexts(logger, "After - onMethodBegin", txMonitor);
		}

		return result;
	}

	@Override
	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

		//if there is no object state, then this interceptor did not start the context
		//       so we don't need to do anything important in onMethodEnd.
		if (state == null) {
			return;
		}

		if (logger.isDebugEnabled()) {
			DebugLogger.logDebugContexts(logger, "Before - onMethodEnd", txMonitor);
		}

		// The parent finishes the activity first. The request context is removed afterward so that
		// it does not remain on the worker thread when that thread runs its next task.
		super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);

		if (logger.isDebugEnabled()) {
			DebugLogger.logDebugContexts(logger, "After - onMethodEnd", txMonitor);
		}
		
		//we need to clean up after the task.
		txMonitor.getBTContext().removeRequestContext();
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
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
	public String getLoggerName() {
		// The logger name differs from the value returned by getName.
		return "com.fenvetra.tm.forkjoin.ForkJoinTaskConsumer";
	}

}
