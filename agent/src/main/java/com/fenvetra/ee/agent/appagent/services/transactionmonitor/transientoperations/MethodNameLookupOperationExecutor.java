/*
 * Answers the OPERATION_GET_METHODS_INFO request synchronously for a transient session. The first
 * operation parameter carries a ClassMethodBrowserConfig naming the target class. A
 * ClassMethodService built from the BCI engine and configuration channel produces the method list,
 * which is wrapped in a response carrying this node's id and the session ids. The service is held
 * only through a weak reference and rebuilt on demand, so the garbage collector can reclaim it
 * between requests.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentationutil.ClassMethodService;
import com.fenvetra.ee.agent.commonservices.transientoperations.ATransientSyncOperationExecutor;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationsHandler;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transientoperations.ClassMethodBrowserConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.MethodBrowseOperationResult;
import com.fenvetra.ee.events.ITransientOperationInfo;
import com.fenvetra.ee.events.TransientEventData;

import java.lang.ref.WeakReference;

/**
 * Looks up the methods of a requested class and answers with the result as transient event data.
 */
public class MethodNameLookupOperationExecutor extends ATransientSyncOperationExecutor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.transientevent.bt.MethodNameLookupOperationExecutor");

    private final IBCIEngineService bciEngine;
    private final IConfigurationChannel configurationChannel;
    /**
     * Weak cache of the lookup service; it is null until the first request and is cleared by the
     * garbage collector once nothing else holds the service.
     */
    private WeakReference<ClassMethodService> classMethodServiceRef;

    public MethodNameLookupOperationExecutor(IBCIEngineService bciEngine, IConfigurationChannel configurationChannel,
                                             ITransientSessionOperationsHandler sessionOperationsHandler) {
        super(TransientOperationConstants.OPERATIONS.OPERATION_GET_METHODS_INFO, sessionOperationsHandler, logger);
        this.bciEngine = bciEngine;
        this.configurationChannel = configurationChannel;
    }

    @Override
    public TransientEventData executeOperationSynchronously(ITransientOperationInfo operationInfo) {
        ITransientOperationParameters[] params = operationInfo.getNvpList();
        // Only the first parameter is read, and a null or empty list yields a null response with
        // no lookup. A first parameter of any type other than ClassMethodBrowserConfig throws
        // ClassCastException.
        if (null != params && params.length > 0) {
            ClassMethodBrowserConfig config = (ClassMethodBrowserConfig) params[0];
            MethodBrowseOperationResult result = getClassMethodService().getMethodsInfo(config.getTargetClassName());

            // The flag comes from the base executor; checking it first skips building the message
            // string when debug logging is off.
            if (isDebugEnabled) {
                StringBuilder sb = new StringBuilder();
                sb.append("Operation [" + operationInfo.getOperation() + "] config [" + config + "] result [" + result + "]");
                logger.debug(sb.toString());
            }
            // The response takes its session type, session id and op id from the operation info,
            // while the transient BT session id and op id set below come from the config.
            TransientEventData transientEventData = createTransientEventResponseData(operationInfo.getSessionType(),
                    operationInfo.getSessionId(), operationInfo.getOpId());
            // set fields
            transientEventData.setOperation(TransientOperationConstants.OPERATIONS.OPERATION_GET_METHODS_INFO.name());
            transientEventData.setNodeId(configurationChannel.getNodeID());
            transientEventData.setTransientBTSessionId(config.getTransientSessionId());
            transientEventData.setTransientBTSessionOperationId(config.getTransientSessionOpId());
            // The single lookup result is sent as a one-element array.
            transientEventData.setData(new ITransientOperationResult[]{result});

            return transientEventData;
        }
        return null;
    }


    /**
     * Synchronized so that concurrent requests create at most one service while the reference is
     * empty. For example, the first call finds a null reference and builds a service. A later call
     * returns that service while it is still reachable, or builds a new one once the reference's
     * get returns null after collection.
     */
    private synchronized ClassMethodService getClassMethodService() {
        ClassMethodService classMethodService = (null == classMethodServiceRef) ? null : classMethodServiceRef.get();
        if(null == classMethodService) {
            classMethodService = new ClassMethodService(bciEngine, configurationChannel);
            classMethodServiceRef = new WeakReference<>(classMethodService);
        }
        return classMethodService;
    }

}
