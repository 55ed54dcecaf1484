/*
 * Consumer-side interceptor that fits user-task handling into AIbmBpmUserTaskConsumerInterceptor.
 * Apart from its name, description, logger name and id, it supplies only the payload: it takes the
 * task from the intercepted action handler, then returns that task's id, both through IbmBpmUtils.
 * The transaction monitoring service arrives as a dagger Lazy and goes to the superclass together
 * with the correlation repository and the configuration.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class IbmBpmUserTaskServiceConsumerInterceptor extends AIbmBpmUserTaskConsumerInterceptor {

	private static final String INTERCEPTOR = "IbmBpmUserTaskServiceConsumerInterceptor";
	private static final String NAME = "com.fenvetra." + INTERCEPTOR;
	private static final String DESC = "activity.consumer.ibmbpm.rest." + INTERCEPTOR;
	private static final int ID = FastInterceptorClassRegistry.Id.IbmBpmUserTaskServiceConsumerInterceptor.ordinal();

	private final IbmBpmUtils ibmBpmUtils;

	@Inject
	public IbmBpmUserTaskServiceConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
			AsyncCorrelationADDRepository asyncCorrelationADDRepository,
			IbmBpmUserTaskBTInProcessCorrelationConfiguration configuration, IbmBpmUtils ibmBpmUtils) {
		// The Lazy is passed on without calling get() here, so constructing this interceptor does
		// not itself resolve TransactionMonitoringService.
		super(transactionMonitoringService, asyncCorrelationADDRepository, configuration);
		this.ibmBpmUtils = ibmBpmUtils;
	}

	@Override
	public String getLoggerName() {
		// The logger used in extractPayload is inherited from the superclass, since none is
		// declared here.
		return "com.fenvetra.tm.ibmbpm." + INTERCEPTOR;
	}

	@Override
	public String getDescription() {
		return DESC;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public int getInterceptorId() {
		return ID;
	}

	@Override
	protected Object extractPayload(CustomActivityContext activityContext, Object invokedObject,
			String className, String methodName, Object[] paramValues, int transformationId) {
		// The lookup takes two steps: invokedObject is treated as the action handler and its task
		// is read, then the task's id, not the task itself, becomes the payload returned to the
		// superclass.
		Object task = ibmBpmUtils.getTaskFromActionHandler(logger, invokedObject);
		return ibmBpmUtils.getTaskIdFromTask(logger, task);
	}

}
