/*
 * Registers the executors that serve live-mode transient operations with its base handler. The
 * constructor passes the transient-event channel scheduler, the LIVE_MODE session type and this
 * class's logger to the base class and stores its collaborators. It then registers executors for
 * class lookup, method lookup, POJO introspection, URL introspection and URL introspection
 * profiling. LiveModeIntrospectionInterceptor reaches this singleton through the agent transient
 * event manager to decide whether to introspect a call and to pass it the resulting payload.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.agent.appagent.kernel.boot.IJavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public final class LiveModeOperationsHandler extends ATransientOperationsHandler {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.transientevent.bt.LiveModeOperationsHandler");

    private final IBCIEngineService bciEngine;
    final IConfigurationChannel configurationChannel;

    /**
     * Because this is Lazy, the transaction monitoring service is resolved only when an executor
     * first calls get, not while this handler is being built.
     */
    private final Lazy<TransactionMonitoringService> tms;
    private final IAgentProperties agentProperties;
    private final IJavaAgentBootExtension javaAgentBootExtension = JavaAgentBootExtension.getInstance();

    @Inject
    public LiveModeOperationsHandler(IAgentSchedulerManager manager,
                                   Lazy<TransactionMonitoringService> tms,
                                   IAgentProperties agentProperties,
                                   IBCIEngineService bciEngine,
                                   IConfigurationChannel configurationChannel) {
        super(manager.getTransientEventChannelScheduler(), TransientOperationConstants.SESSION_TYPE.LIVE_MODE, logger);
        this.bciEngine = bciEngine;
        this.configurationChannel = configurationChannel;
        this.tms = tms;
        this.agentProperties = agentProperties;
        // This call must come last because each executor captures the fields assigned above and
        // this handler; calling it earlier would hand the executors nulls.
        initOperationExecutors();
    }

    /**
     * Maps each Transient BT OPERATION to its implementing ITransientOperationExecutor.
     */
    private void initOperationExecutors() {
        addNewOperationExecutor(TransientOperationConstants.OPERATIONS.OPERATION_GET_CLASS_INFO, new ClassNameLookupOperationExecutor(bciEngine, configurationChannel, this));
        addNewOperationExecutor(TransientOperationConstants.OPERATIONS.OPERATION_GET_METHODS_INFO, new MethodNameLookupOperationExecutor(bciEngine, configurationChannel, this));
        addNewOperationExecutor(TransientOperationConstants.OPERATIONS.OPERATION_POJO_INTROSPECTION,
                new POJOIntrospectionOperationExecutor(bciEngine, tms, configurationChannel, this));
        addNewOperationExecutor(TransientOperationConstants.OPERATIONS.OPERATION_URL_INTROSPECTION,
                new ServletIntrospectionOperationExecutor(tms, agentProperties, configurationChannel, this));
        addNewOperationExecutor(TransientOperationConstants.OPERATIONS.OPERATION_URL_INTROSPECTION_PROFILING,
                new ServletPayloadProfileOperationExecutor(tms, agentProperties, configurationChannel, this));
    }

}
