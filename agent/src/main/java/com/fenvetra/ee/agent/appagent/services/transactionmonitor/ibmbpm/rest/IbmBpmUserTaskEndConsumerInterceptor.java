/*
 * Consumer side of in-process correlation for the end of a user task. From the intercepted call it
 * derives the task id that serves as the correlation payload. The base class receives the lazily
 * resolved monitoring service, the correlation repository and the correlation configuration. This
 * class supplies the value to match through extractPayload. Name, description, id and logger name
 * identify this interceptor to the agent.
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

/**
 * This interceptor is used to track End exit
 * of User Task (Basic UI and Coach). It is the consumer
 * side of the in-process BT correlation; the task id
 * is used as the correlation payload.
 */
@Singleton
public class IbmBpmUserTaskEndConsumerInterceptor extends AIbmBpmUserTaskConsumerInterceptor {

        /** Constants */
        private static final String INTERCEPTOR = "IbmBpmUserTaskEndConsumerInterceptor";
        private static final String NAME = "com.fenvetra." + INTERCEPTOR;
        /**
         * Unlike NAME, this description is written out in full with an activity.consumer prefix
         * rather than built from INTERCEPTOR.
         */
        private static final String DESC = "activity.consumer.ibmbpm.rest.IbmBpmUserTaskEndConsumerInterceptor";
        private static final int ID = FastInterceptorClassRegistry.Id.IbmBpmUserTaskEndConsumerInterceptor.ordinal();
    
        /** Instance variables */
        private final IbmBpmUtils ibmBpmUtils;
    
        @Inject
        public IbmBpmUserTaskEndConsumerInterceptor(final Lazy<TransactionMonitoringService> transactionMonitoringService,
                              final AsyncCorrelationADDRepository asyncCorrelationADDRepository,
                              final IbmBpmUserTaskBTInProcessCorrelationConfiguration configuration,
                              final IbmBpmUtils ibmBpmUtils) {
            super(transactionMonitoringService, asyncCorrelationADDRepository, configuration);
            // Kept for extractPayload, which does all task and id lookups through it.
            this.ibmBpmUtils = ibmBpmUtils;
        }
    
        @Override
        public String getLoggerName() {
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
        protected Object extractPayload(final CustomActivityContext activityContext,
                                        Object invokedObject,
                                        String className, 
                                        String methodName,
                                        Object[] paramValues,
                                        int transformationId) {
            // The raw task id object is the third argument; with fewer than three arguments, null
            // is passed on to the utilities.
            Object taskIdObject = null;
            if (paramValues!=null && paramValues.length>=3) {
                taskIdObject = paramValues[2];
            }
            Object taskIdValue = ibmBpmUtils.getTaskIdFromIdObject(logger, taskIdObject);
            // Resolves the task through the intercepted object, then reads its id back. The
            // payload is therefore the id as the task reports it rather than the raw argument.
            Object task = ibmBpmUtils.getTaskFromWebWorkflowManager(logger, invokedObject, taskIdValue);
            return ibmBpmUtils.getTaskIdFromTask(logger, task);
        }
    
}
