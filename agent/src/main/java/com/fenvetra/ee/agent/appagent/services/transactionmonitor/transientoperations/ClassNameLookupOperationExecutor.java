/*
 * Answers the class-info lookup operation synchronously. It takes the request's first parameter as
 * a browser config and asks a ClassMethodService for class info. The result is wrapped in a
 * TransientEventData that carries the session, operation, node and transient BT ids. The service
 * is held by a weak reference, so it can be reclaimed between calls; it is rebuilt on demand under
 * a lock, so concurrent callers create at most one instance at a time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentationutil.ClassMethodService;
import com.fenvetra.ee.agent.commonservices.transientoperations.ATransientSyncOperationExecutor;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationsHandler;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSynchOperationExecutable;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transientoperations.ClassBrowseOperationResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.ClassMethodBrowserConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.events.ITransientOperationInfo;
import com.fenvetra.ee.events.TransientEventData;

import java.lang.ref.WeakReference;

public class ClassNameLookupOperationExecutor extends ATransientSyncOperationExecutor implements ITransientSynchOperationExecutable
{
    /**
     * One static logger, shared by all instances and handed to the superclass.
     */
    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.transientevent.bt.ClassNameLookupOperationExecutor");

    /**
     * Weak so the service can be reclaimed between lookups; getClassMethodService rebuilds it when
     * the referent is gone.
     */
    private WeakReference<ClassMethodService> classMethodServiceRef;
    private final IBCIEngineService bciEngine;
    private final IConfigurationChannel configurationChannel;

    public ClassNameLookupOperationExecutor(IBCIEngineService bciEngine,
                                            IConfigurationChannel configurationChannel,
                                            ITransientSessionOperationsHandler sessionOperationsHandler)
    {
        // Registers this executor under OPERATION_GET_CLASS_INFO with the owning session handler.
        super(TransientOperationConstants.OPERATIONS.OPERATION_GET_CLASS_INFO, sessionOperationsHandler, logger);
        this.bciEngine = bciEngine;
        this.configurationChannel = configurationChannel;
    }

    /**
     * Returns null when there are no parameters; only the first parameter is read, and it must be
     * a ClassMethodBrowserConfig for the cast to succeed.
     */
    public TransientEventData executeOperationSynchronously(ITransientOperationInfo operationInfo)
    {
        ITransientOperationParameters[] params = operationInfo.getNvpList();
        if (null != params && params.length > 0)
        {
            ClassMethodBrowserConfig config = (ClassMethodBrowserConfig) params[0];
            ClassBrowseOperationResult result = getClassMethodService().getClassInfo(config);
            // Inherited flag; when it is off, the message string is never built.
            if (isDebugEnabled) {
                StringBuilder sb = new StringBuilder();
                sb.append("Operation [" + operationInfo.getOperation() + "] config [" + config + "] result [" + result + "]");
                logger.debug(sb.toString());
            }

            // The superclass builds the base response from the request's session type, session id
            // and operation id; the fields below complete it.
            TransientEventData transientEventData = createTransientEventResponseData(operationInfo.getSessionType(), operationInfo.getSessionId(), operationInfo.getOpId());
            transientEventData.setOperation(TransientOperationConstants.OPERATIONS.OPERATION_GET_CLASS_INFO.name());
            transientEventData.setNodeId(configurationChannel.getNodeID());
            // The transient BT session ids come from the config, not from the operation info.
            transientEventData.setTransientBTSessionId(config.getTransientSessionId());
            transientEventData.setTransientBTSessionOperationId(config.getTransientSessionOpId());
            // The single result is wrapped in a one-element array because the event carries an
            // array of results.
            transientEventData.setData(new ITransientOperationResult[]{result});
            return transientEventData;
        }
        return null;
    }

    /**
     * Synchronized so two threads that both find the referent cleared do not each build a service.
     */
    private synchronized ClassMethodService getClassMethodService()
    {
        ClassMethodService classMethodService = (null == classMethodServiceRef) ? null : classMethodServiceRef.get();
        if (null == classMethodService)
        {

            // The strong local keeps the new instance reachable until it is returned, so it cannot
            // be collected between creation and the return below.
            classMethodService = new ClassMethodService(bciEngine, configurationChannel);
            classMethodServiceRef = new WeakReference<ClassMethodService>(classMethodService);
        }
        // The strong local is returned on both paths, so a cleared referent cannot yield null.
        return classMethodService;
    }

}
