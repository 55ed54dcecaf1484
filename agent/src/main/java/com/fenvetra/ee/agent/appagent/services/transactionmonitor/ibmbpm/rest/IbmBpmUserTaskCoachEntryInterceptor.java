/*
 * Starts business transaction detection for coach calls by reusing ServletInterceptor's servlet
 * entry logic. The HTTP request and response come from IbmBpmUserTaskThreadLocalHolder instead of
 * from the intercepted method's arguments. onMethodBeginTracked stops early when no request is
 * stored for the current thread; otherwise it defers to the parent. Two overridden hooks customise
 * the parent: initPayLoad builds an IbmBpmUserTaskCoachRequest from the request, the coach
 * execution context in the first argument and the naming configuration.
 * addCustomDataForSnapshotAndAnalytics attaches the URL, basic data and coach name to the current
 * transaction unless data collection is disabled.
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
public class IbmBpmUserTaskCoachEntryInterceptor extends ServletInterceptor implements IbmBpmConstants {

    private static final String loggerName = "com.fenvetra.tm.ibmbpm.IbmBpmUserTaskCoachEntryInterceptor";
    private static final String NAME = "com.fenvetra.IbmBpmUserTaskCoachEntryInterceptor";
    private static final String DESC = "entry.ibmbpm.rest.IbmBpmUserTaskCoachEntryInterceptor";

    private static final int ID = FastInterceptorClassRegistry.Id.IbmBpmUserTaskCoachEntryInterceptor.ordinal();
    private final IbmBpmUtils ibmBpmUtils;
    private final IbmBpmUserTaskThreadLocalHolder ibmBpmUserTaskThreadLocalHolder;
    private final IbmBpmUserTaskBTNamingConfiguration ibmBpmUserTaskBTNamingConfiguration;
    private final IbmBpmDataCollectorConfiguration ibmBpmDataCollectorConfiguration;
    /**
     * Captured once at construction from the data collector configuration and reused for every
     * snapshot and analytics call below.
     */
    private final Set<DataScope> dataScopes;

    @Inject
    public IbmBpmUserTaskCoachEntryInterceptor(ATEPConstructorArgs args, IConfigManager configManager, IbmBpmUserTaskThreadLocalHolder threadUtil, IbmBpmUserTaskBTNamingConfiguration btNamingConfiguration, IbmBpmDataCollectorConfiguration dataCollectorconfiguration, IbmBpmUtils ibmBpmUtils) {
        super(args, configManager);
        this.ibmBpmUtils = ibmBpmUtils;
        this.ibmBpmUserTaskThreadLocalHolder = threadUtil;
        this.ibmBpmUserTaskBTNamingConfiguration = btNamingConfiguration;
        this.ibmBpmDataCollectorConfiguration = dataCollectorconfiguration;
        // Reads the field assigned two lines above, so that assignment must stay before this call.
        this.dataScopes = ibmBpmDataCollectorConfiguration.getDataScopes();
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
        return loggerName;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Both arguments are ignored by the getHttpRequest override below; the request comes from
        // the thread-local holder.
        Object requestObject = getHttpRequest(paramValues, invokedObject);

        // Returning null skips the parent's begin processing entirely, so no transaction is
        // detected for a coach call on a thread where no request was stored.
        if (requestObject == null) {
            logger.debug("Request object is null. Not detecting the BT");
            return null;
        }

        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // Ignores paramValues and invokedObject; the coach request must already have been placed
        // in the holder on this same thread.
        return ibmBpmUserTaskThreadLocalHolder.getCoachRequestObject();
    }

    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues) {
        // Same rule as the request: the response is read from the thread-local holder, not from
        // the call's arguments.
        return ibmBpmUserTaskThreadLocalHolder.getCoachResponseObject();
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

        // The payload is reused from the BT context's cache by type instead of being allocated.
        // The flag reset that follows clears state that a reused instance could otherwise carry
        // over.
        IbmBpmUserTaskCoachRequest payload = (IbmBpmUserTaskCoachRequest) btContext.getCachedPayloadInstance(IbmBpmUserTaskCoachRequest.class);

        payload.setAppHasLoadedParameters(false);

        Object coachExecContext = null;

        // A null or empty argument array leaves the execution context null, and it is still passed
        // to init.
        if (paramValues != null && paramValues.length > 0) {
            coachExecContext = paramValues[0];
        }
        Object httpRequestObject = getHttpRequest(paramValues, invokedObject);

        // A null request ends payload creation and returns null to the caller, after the cached
        // payload's flag has already been reset.
        if (httpRequestObject == null) {
            return null;
        }
        // The caller receives init's return value, which carries the request, intercepted object,
        // class name, naming configuration, coach context and utilities into the payload.
        return payload.init(httpRequestObject, invokedObject, className, ibmBpmUserTaskBTNamingConfiguration, coachExecContext, ibmBpmUtils);
    }

    @Override
    protected void addCustomDataForSnapshotAndAnalytics(final IBTContext btContext, IMatchPointPayload payload, boolean snapshotEnabled) {

        // While the collector configuration reports disabled, nothing is added to snapshots or
        // analytics, whatever the value of snapshotEnabled.
        if (!ibmBpmDataCollectorConfiguration.isDisabled()) {
            // The cast expects the payload built by initPayLoad above; any other
            // IMatchPointPayload type would throw ClassCastException.
            final IbmBpmUserTaskCoachRequest ibmBpmPayload = (IbmBpmUserTaskCoachRequest) payload;

            ICurrentTransactionContext ctc = btContext.getCurrentTransaction();

            // add the uri
            ibmBpmUserTaskBTNamingConfiguration.addActualUrlToSnapshotData(logger, ibmBpmPayload.getUrl(), ctc, dataScopes);
            // Both add calls receive the same transaction context, data scopes and snapshotEnabled
            // flag, so basic data and the coach name go to the same destinations.
            ibmBpmUtils.addBasicIbmBpmData(ctc, dataScopes, ibmBpmPayload, snapshotEnabled);
            // The coach name is recorded under the fixed label COACH NAME.
            ibmBpmUtils.addIbmBpmData("COACH NAME", ibmBpmPayload.getCoachName(), ctc, dataScopes, snapshotEnabled);
        }
    }
}
