/*
 * Works out which user task a consumer-side coach call belongs to and returns that task's id as
 * the payload for the AIbmBpmUserTaskConsumerInterceptor parent. It first reads the task from the
 * coach execution context passed as the first argument. If that yields no task, it falls back to
 * the coach request object held in IbmBpmUserTaskThreadLocalHolder, parses a task id from its
 * Referer header and looks the task up through IbmBpmUtils. The fallback only works if the request
 * was stored in the holder on this same thread before extractPayload runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class IbmBpmUserTaskCoachConsumerInterceptor extends AIbmBpmUserTaskConsumerInterceptor {
    private static final String loggerName = "com.fenvetra.tm.ibmbpm.IbmBpmUserTaskCoachConsumerInterceptor";
    private static final String NAME = "com.fenvetra.IbmBpmUserTaskCoachConsumerInterceptor";
    private static final String DESC = "activity.consumer.ibmbpm.rest.IbmBpmUserTaskCoachConsumerInterceptor";

    /**
     * The ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, so reordering
     * that enum changes what getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.IbmBpmUserTaskCoachConsumerInterceptor.ordinal();
    private final IbmBpmUserTaskThreadLocalHolder ibmBpmUserTaskThreadLocalHolder;
    private final IbmBpmUtils ibmBpmUtils;

    @Inject
    public IbmBpmUserTaskCoachConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService, AsyncCorrelationADDRepository asyncCorrelationADDRepository, IbmBpmUserTaskThreadLocalHolder ibmBpmUserTaskThreadLocalHolder, IbmBpmUserTaskBTInProcessCorrelationConfiguration configuration,
        IbmBpmUtils ibmBpmUtils) {
        super(transactionMonitoringService, asyncCorrelationADDRepository, configuration);
        this.ibmBpmUserTaskThreadLocalHolder = ibmBpmUserTaskThreadLocalHolder;
        this.ibmBpmUtils = ibmBpmUtils;
    }

    @Override
    public String getLoggerName() {
        return loggerName;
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
    protected Object extractPayload(CustomActivityContext activityContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        Object coachExecContext = null;

        // A null or empty argument array leaves coachExecContext null, and that null is still
        // handed to the lookups below.
        if (paramValues != null && paramValues.length > 0) {
            coachExecContext = paramValues[0];
        }

        Object execContextOfTask = ibmBpmUtils.getExecContextFromCoachContext(logger, coachExecContext);

        Object task = ibmBpmUtils.getTaskFromExecContext(logger, execContextOfTask);

        // A null task here means the execution context gave no task, which selects the
        // header-based fallback.
        if (task == null) {
            Object requestObject = ibmBpmUserTaskThreadLocalHolder.getCoachRequestObject();
            if (requestObject != null) {
                // retrieve the referer URL
                String refererUrl = RequestReflector.getInstance().getHeader(requestObject, "Referer");
                // getTaskIdFromHttpUrl extracts an id from the Referer URL, and
                // getTaskIdFromIdObject converts it into the form passed to the lookup through
                // external client services.
                Object taskIdObject = ibmBpmUtils.getTaskIdFromIdObject(logger, ibmBpmUtils.getTaskIdFromHttpUrl(logger, refererUrl));
                // get the user task
                task = ibmBpmUtils.getTaskFromExternalClientServices(logger, taskIdObject);
            } else {
                // With no request there is no Referer to parse, so task stays null and that null
                // is passed to getTaskIdFromTask.
                logger.debug("Request Object is null. taskId cannot be retrieved.");
            }
        }
        // Returns whatever getTaskIdFromTask yields for the task found by either path, including
        // the case where neither path found one.
        return ibmBpmUtils.getTaskIdFromTask(logger, task);
    }
}
