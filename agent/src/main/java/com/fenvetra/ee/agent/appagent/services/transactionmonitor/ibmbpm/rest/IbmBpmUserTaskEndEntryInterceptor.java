/*
 * Entry point that starts a business transaction when a user task is ended. It reads the HTTP
 * request, response and task id from fixed positions in the intercepted method's arguments and
 * fills a cached start/end payload with event type End. Unless data collection is disabled, it
 * adds the actual URL, basic task data and the event type to snapshot and analytics data. Naming
 * rules come from the injected naming configuration, data scopes from the data collector
 * configuration.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.appdynamics.apm.appagent.api.DataScope;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmDataCollectorConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This interceptor is used to track ENTRY (start) to
 * End exit of User Task (Basic UI and Coach). It is a 
 * Servlet interceptor.
 * 
 */
@Singleton
public class IbmBpmUserTaskEndEntryInterceptor extends ServletInterceptor implements IbmBpmConstants {

    /** Constants */
    private static final String INTERCEPTOR = "IbmBpmUserTaskEndEntryInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.ibmbpm.rest."+INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.IbmBpmUserTaskEndEntryInterceptor.ordinal();
    
    /** Instance variables */
    private final IbmBpmUtils ibmBpmUtils;
    private final IbmBpmUserTaskBTNamingConfiguration ibmBpmUserTaskBTNamingConfiguration;
    private final IbmBpmDataCollectorConfiguration ibmBpmDataCollectorConfiguration;
    /**
     * Read once in the constructor and reused for every call.
     */
    private final Set<DataScope> dataScopes;
    
    @Inject
    public IbmBpmUserTaskEndEntryInterceptor(final ATEPConstructorArgs args,
                                             final IConfigManager configManager,
                                             final IbmBpmUserTaskBTNamingConfiguration btNamingConfiguration,
                                             final IbmBpmDataCollectorConfiguration dataCollectorConfiguration,
                                             final IbmBpmUtils ibmBpmUtils) {
        super(args, configManager);
        this.ibmBpmUtils = ibmBpmUtils;
        this.ibmBpmUserTaskBTNamingConfiguration = btNamingConfiguration;
        this.ibmBpmDataCollectorConfiguration = dataCollectorConfiguration;
        this.dataScopes = dataCollectorConfiguration.getDataScopes();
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
        return "com.fenvetra.tm.ibmbpm." + INTERCEPTOR;
    }
    
    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // Argument layout expected here and below: index 2 is the task id, index 3 an object
        // holding the request, index 4 the response. A call with five arguments supplies all
        // three.
        if (paramValues!=null && paramValues.length>=4) {
            // The fourth argument is not the request itself; the utilities extract the request
            // from it.
            return ibmBpmUtils.extractRequestFromObject(logger, paramValues[3]);
        }
        return null;
    }

    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues) {
        if (paramValues!=null && paramValues.length>=5) {
            // Returned as passed, without unwrapping.
            return paramValues[4];
        }
        return null;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext,
                                             Object invokedObject,
                                             String className, 
                                             String methodName,
                                             Object[] paramValues,
                                             int transformationId) {
        // The payload instance is reused per BT context, so the loaded-parameters flag is reset
        // before init.
        IbmBpmUserTaskStartEndRequest payload = (IbmBpmUserTaskStartEndRequest) btContext.getCachedPayloadInstance(IbmBpmUserTaskStartEndRequest.class);
        payload.setAppHasLoadedParameters(false);
        Object taskId = null;
        if (paramValues!=null && paramValues.length>=3) {
            taskId = paramValues[2];
        }
        // The request is null when fewer than four arguments are passed, and taskId is null when
        // fewer than three; init receives them as they are.
        return payload.init(getHttpRequest(paramValues, invokedObject), invokedObject, className, ibmBpmUserTaskBTNamingConfiguration, taskId, UserTaskEventType.End, ibmBpmUtils);
    }
    
    @Override
    protected void addCustomDataForSnapshotAndAnalytics(IBTContext btContext,
                                                        IMatchPointPayload payload,
                                                        boolean snapshotEnabled) {
        // With data collection disabled, nothing is added to snapshot or analytics data.
        if(!ibmBpmDataCollectorConfiguration.isDisabled()) {
            final IbmBpmUserTaskStartEndRequest ibmBpmPayload = (IbmBpmUserTaskStartEndRequest) payload;
            final ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
            // The actual URL goes through the naming configuration and the remaining fields
            // through the utilities, all with the scopes read at construction.
            ibmBpmUserTaskBTNamingConfiguration.addActualUrlToSnapshotData(logger, ibmBpmPayload.getUrl(), ctc, dataScopes);
            ibmBpmUtils.addBasicIbmBpmData(ctc, dataScopes, ibmBpmPayload, snapshotEnabled);
            // For payloads built by initPayLoad here, the event type passed to init is End.
            ibmBpmUtils.addIbmBpmData("EVENT TYPE", ibmBpmPayload.getEventType(), ctc, dataScopes, snapshotEnabled);
        }
    }
    
}
