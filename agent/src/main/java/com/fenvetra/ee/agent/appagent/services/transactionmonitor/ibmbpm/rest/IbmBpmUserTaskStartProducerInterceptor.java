/*
 * Producer-side interceptor for starting a user task. It supplies its name, description, registry
 * id and logger to AIbmBpmUserTaskProducerInterceptor. It also overrides extractPayload, which
 * turns the intercepted call into a task id through a chain of three IbmBpmUtils lookups: raw id
 * argument to id value, id value plus the invoked object to a task, and task to task id. The
 * result is returned to the base class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class IbmBpmUserTaskStartProducerInterceptor extends AIbmBpmUserTaskProducerInterceptor {
    private static final String INTERCEPTOR = "IbmBpmUserTaskStartProducerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "activity.producer.ibmbpm.rest." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.IbmBpmUserTaskStartProducerInterceptor.ordinal();
    /**
     * The logger is static, so it is shared by all instances. Its name follows the same
     * "com.fenvetra.tm.ibmbpm." prefix that the entry interceptor uses.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ibmbpm." + INTERCEPTOR);
    private final IbmBpmUtils ibmBpmUtils;

    @Inject
    public IbmBpmUserTaskStartProducerInterceptor(
            Lazy<TransactionMonitoringService> transactionMonitoringService,
            ATEPConstructorArgs args,
            IbmBpmUtils ibmBpmUtils,
            IbmBpmUserTaskBTInProcessCorrelationConfiguration configuration) {
        // The transaction monitoring service is handed on as a Lazy, so it is only resolved when
        // the base class calls get() on it.
        super(transactionMonitoringService, args, configuration);
        this.ibmBpmUtils = ibmBpmUtils;
    }

    @Override
    public IADLogger getLogger() {
        return logger;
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
    protected Object extractPayload(CustomActivityContext activityContext, Object invokedObject, String className, String methodName, Object[] paramValues, Object returnValue, int transformationId) {
        Object taskIdObject = null;
        // Only a four-argument call yields the raw id (index 1). Any other argument count sends
        // null into the lookup chain.
        if (paramValues != null && paramValues.length == 4) {
            taskIdObject = paramValues[1];
        }
        Object taskIdValue = ibmBpmUtils.getTaskIdFromIdObject(logger, taskIdObject);
        // The invoked object is passed as the object the task is looked up from, together with the
        // id value resolved on the line before. Each step also receives this class's logger.
        Object task = ibmBpmUtils.getTaskFromWebWorkflowManager(logger, invokedObject, taskIdValue);
        return ibmBpmUtils.getTaskIdFromTask(logger, task);
    }

}
