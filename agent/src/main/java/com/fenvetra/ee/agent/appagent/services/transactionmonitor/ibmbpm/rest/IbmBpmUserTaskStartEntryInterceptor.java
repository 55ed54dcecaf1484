/*
 * Entry interceptor for the start of a user task that reuses ServletInterceptor's request and
 * response flow. It picks the request and response out of the intercepted call's arguments by how
 * many there are (four or five). It fills a cached IbmBpmUserTaskStartEndRequest payload tagged as
 * a Start event. When data collection is enabled, it copies the URL, basic task data and the event
 * type into the current transaction for the configured data scopes. The instance is a singleton,
 * so the utility, configuration and data-scope references set in the constructor are shared by
 * every intercepted call.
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

@Singleton
public class IbmBpmUserTaskStartEntryInterceptor extends ServletInterceptor implements IbmBpmConstants {

    private static final String INTERCEPTOR = "IbmBpmUserTaskStartEntryInterceptor";
    private static final String NAME = "com.fenvetra.IbmBpmUserTaskStartEntryInterceptor";
    private static final String DESC = "entry.ibmbpm.rest." + INTERCEPTOR;
    /**
     * The id is the ordinal of this interceptor's entry in the registry enum, so it changes if
     * that enum's entries are reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.IbmBpmUserTaskStartEntryInterceptor.ordinal();
    private final IbmBpmUtils ibmBpmUtils;
    private final IbmBpmUserTaskBTNamingConfiguration ibmBpmUserTaskBTNamingConfiguration;
    private final IbmBpmDataCollectorConfiguration ibmBpmDataCollectorConfiguration;
    /**
     * Read once in the constructor, and this same reference is used on every snapshot call.
     */
    private final Set<DataScope> dataScopes;

    @Inject
    public IbmBpmUserTaskStartEntryInterceptor(
            ATEPConstructorArgs args,
            IConfigManager configManager,
            IbmBpmUserTaskBTNamingConfiguration btNamingConfiguration,
            IbmBpmDataCollectorConfiguration dataCollectorConfiguration,
            IbmBpmUtils ibmBpmUtils) {
        super(args, configManager);
        this.ibmBpmUtils = ibmBpmUtils;
        ibmBpmUserTaskBTNamingConfiguration = btNamingConfiguration;
        ibmBpmDataCollectorConfiguration = dataCollectorConfiguration;
        dataScopes = dataCollectorConfiguration.getDataScopes();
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
        if (paramValues == null) {
            return null;
        }
        if (paramValues.length == 4) {
            return ibmBpmUtils.extractRequestFromObject(logger, paramValues[2]);
        }
        if (paramValues.length == 5) {
            return ibmBpmUtils.extractRequestFromObject(logger, paramValues[3]);
        }
        return null;
    }

    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues) {
        if (paramValues == null) {
            return null;
        }
        if (paramValues.length == 4) {
            return paramValues[3];
        }
        if (paramValues.length == 5) {
            return paramValues[4];
        }
        return null;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext,
                                             Object invokedObject,
                                             String className,
                                             String methodName,
                                             Object[] paramValues, int transformationId) {
        // The payload object is fetched from the BT context's per-class cache rather than created,
        // so the loaded-parameters flag is cleared before init. The cast relies on the cache
        // returning an instance of the class it was asked for.
        IbmBpmUserTaskStartEndRequest payload = (IbmBpmUserTaskStartEndRequest) btContext.getCachedPayloadInstance(IbmBpmUserTaskStartEndRequest.class);
        payload.setAppHasLoadedParameters(false);
        Object taskId = null;
        // Only the four-argument form carries a task id (index 1). The five-argument form passes a
        // null taskId to init.
        if (paramValues != null && paramValues.length == 4) {
            taskId = paramValues[1];
        }
        // The request is extracted again through getHttpRequest, so the same argument-count rules
        // apply. The event type is fixed to Start for this interceptor.
        return payload.init(
                getHttpRequest(paramValues, invokedObject),
                invokedObject,
                className,
                ibmBpmUserTaskBTNamingConfiguration,
                taskId,
                UserTaskEventType.Start,
                ibmBpmUtils);
    }

    @Override
    protected void addCustomDataForSnapshotAndAnalytics(IBTContext btContext,
                                                        IMatchPointPayload payload,
                                                        boolean snapshotEnabled)
    {
        // When the collector configuration is disabled, nothing is added to the snapshot or
        // analytics data.
        if (!ibmBpmDataCollectorConfiguration.isDisabled()) {
            // The cast relies on the payload having been built by initPayLoad above.
            IbmBpmUserTaskStartEndRequest ibmBpmPayload = (IbmBpmUserTaskStartEndRequest) payload;
            ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
            // Adds the actual URL first, then the basic task data, then the event type under the
            // label "EVENT TYPE", all limited to the data scopes captured at construction.
            ibmBpmUserTaskBTNamingConfiguration.addActualUrlToSnapshotData(logger, ibmBpmPayload.getUrl(), ctc, dataScopes);
            ibmBpmUtils.addBasicIbmBpmData(ctc, dataScopes, ibmBpmPayload, snapshotEnabled);
            ibmBpmUtils.addIbmBpmData("EVENT TYPE", ibmBpmPayload.getEventType(), ctc, dataScopes, snapshotEnabled);
        }
    }
}
