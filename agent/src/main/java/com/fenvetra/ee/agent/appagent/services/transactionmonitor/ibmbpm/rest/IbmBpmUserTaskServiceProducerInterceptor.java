/*
 * Producer-side interceptor for user-task service calls. Behaviour is inherited from
 * AIbmBpmUserTaskProducerInterceptor; this class supplies only its name, description, registry id,
 * logger and payload. The payload is found in two steps through IbmBpmUtils: first the task behind
 * the invoked object, then that task's id. The TransactionMonitoringService arrives as a Dagger
 * Lazy and is passed up unchanged with the constructor args and the in-process correlation
 * configuration.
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
public class IbmBpmUserTaskServiceProducerInterceptor extends AIbmBpmUserTaskProducerInterceptor {

    private static final String INTERCEPTOR =
            "IbmBpmUserTaskServiceProducerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "activity.producer.ibmbpm.rest." + INTERCEPTOR;
    /**
     * Ordinal-based, so reordering the registry enum changes this interceptor's id.
     */
    private static final int ID =
            FastInterceptorClassRegistry.Id.IbmBpmUserTaskServiceProducerInterceptor.ordinal();

    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.tm.ibmbpm." + INTERCEPTOR);

    private final IbmBpmUtils ibmBpmUtils;

    @Inject
    public IbmBpmUserTaskServiceProducerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                                    ATEPConstructorArgs args,
                                                    IbmBpmUtils ibmBpmUtils,
                                                    IbmBpmUserTaskBTInProcessCorrelationConfiguration configuration
    ) {
        // The service stays unresolved until the Lazy is first read, so building this interceptor
        // does not require the service to exist yet.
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
    protected Object extractPayload(CustomActivityContext activityContext,
                                    Object invokedObject,
                                    String className,
                                    String methodName,
                                    Object[] paramValues,
                                    Object returnValue,
                                    int transformationId) {

        // the payload is the id of the task behind the invoked action handler
        Object task = ibmBpmUtils.getTaskFromActionHandler(logger, invokedObject);
        // Only invokedObject is used. The activity context, method parameters and return value
        // play no part in the payload.
        return ibmBpmUtils.getTaskIdFromTask(logger, task);
    }
}
