/*
 * Ends custom asynchronous exit calls defined by SDK plugins of type AAsyncExitEnd, with each
 * plugin looked up by transformation id. The plugin's getAsyncObjectOnEnd flag decides whether the
 * transaction is finished when the instrumented method begins or when it ends. In the end case, an
 * exit call carrying the plugin's async object is first set on the current transaction. Exit calls
 * are built by matching that async object to correlation info recorded when the exit started.
 * Snapshot population lets the plugin add name-value data, which is also copied to the originally
 * recorded snapshot call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.appdynamics.instrumentation.sdk.ASDKPlugin;
import com.appdynamics.instrumentation.sdk.template.async.AAsyncExitEnd;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncExitEndDispatch extends AAsyncExitPointEndInterceptor {
    /**
     * The interceptor id is the ordinal of this class's constant in the fast interceptor registry,
     * so reordering that enum changes the value getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncExitEndDispatch.ordinal();
    private static final String NAME = "AsyncExitEndDispatch";
    private static final String DESC = "instrumentation.sdk.AAsyncExitEnd";

    /**
     * Per-thread contexts handed to plugin code; the user context instance is reused for every call
     * on a thread, so data left in it carries over between calls, while the data context is renewed
     * for each snapshot.
     */
    private final ThreadLocal<SDKUserContext> sdkUserContextThreadLocal = new ThreadLocal<SDKUserContext>() {

        @Override
        protected SDKUserContext initialValue() {
            return new SDKUserContext();
        }

    };

    private final ThreadLocal<SDKDataContext> sdkDataContextThreadLocal = new ThreadLocal<SDKDataContext>() {

        @Override
        protected SDKDataContext initialValue() {
            return new SDKDataContext();
        }

    };

    private final AsyncExitADDRegInfoRegistry regInfoRegistry;

    /**
     * Maps a transformation id to the SDK plugin that defined it; each hook below that needs the
     * plugin starts from this lookup.
     */
    private final SDKDispatchUtil dispatchUtil;
    private final SDKAsyncExitBackendResolver backendResolver;

    @Inject
    public AsyncExitEndDispatch(AFTEPConstructorArgs args, AsyncExitADDRegistrar exitADDRegistrar,
        AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, SDKDispatchUtil dispatchUtil,
        SDKAsyncExitBackendResolver backendResolver, SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        regInfoRegistry = asyncExitADDRegInfoRegistry;
        this.dispatchUtil = dispatchUtil;
        this.backendResolver = backendResolver;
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

    /**
     * Finishes here, with no return value, only for an AAsyncExitEnd plugin that does not need the
     * async object at method end; such plugins are never finished by onMethodEndTracked. It
     * returns null, so no state reaches the end hook.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
        int transformationId) {
        ASDKPlugin plugin = dispatchUtil.getSDKPluginByTransformationId(transformationId);
        if (plugin instanceof AAsyncExitEnd && !((AAsyncExitEnd) plugin).getAsyncObjectOnEnd()) {
            finishTransaction(invokedObject, className, methodName, paramValues, null, transformationId);
        }
        return null;
    }

    /**
     * A plugin whose getAsyncObjectOnEnd is true finishes here instead, because its async object
     * is taken together with the method's return value.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
        Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        ASDKPlugin plugin = dispatchUtil.getSDKPluginByTransformationId(transformationId);
        if (plugin instanceof AAsyncExitEnd && ((AAsyncExitEnd) plugin).getAsyncObjectOnEnd()) {
            // When the method threw, the plugin's getAsyncObjectOnExeption decides whether to
            // finish anyway; if it returns false, the exception path ends nothing.
            if (thrownException == null || ((AAsyncExitEnd) plugin).getAsyncObjectOnExeption()) {
                // Setting the exit call before finishTransaction means it holds a payload computed
                // with the real return value, whereas createCurrentExitCall passes null as the
                // return value.
                IBTContext btContext = txMonitor.getThreadLocalManager().heavyDutyExtractOrCreateBTContext();
                ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
                Object payload = getAsyncObject(invokedObject, paramValues, returnValue, plugin);
                ctc.setCurrentExitCall(createExitCallWithPayload(payload, this, plugin, transformationId));
                finishTransaction(invokedObject, className, methodName, paramValues, returnValue, transformationId);
            }
        }
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
        return regInfoRegistry.getSDKADDRegInfo(transformationId);
    }

    /**
     * Uses the same async object lookup as getAsyncObject and returns null for plugins that are
     * not AAsyncExitEnd.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        ASDKPlugin plugin = dispatchUtil.getSDKPluginByTransformationId(transformationId);
        if (plugin instanceof AAsyncExitEnd) {
            return ((AAsyncExitEnd)plugin).getAsyncObject(invokedObject, paramValues, returnValue);
        }
        return null;
    }

    /**
     * Returns an empty string here because populateSnapshot later sets the detail string from the
     * plugin's name-value data.
     */
    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        return "";
    }

    /**
     * Passes null as the return value to the plugin, so a plugin whose async object depends on the
     * return value only gets it through onMethodEndTracked.
     */
    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
        AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject,
        String className, String methodName, Object[] paramValues, int transformationId) {
        ASDKPlugin plugin = dispatchUtil.getSDKPluginByTransformationId(transformationId);
        Object payload = getAsyncObject(invokedObject, paramValues, null, plugin);
        return createExitCallWithPayload(payload, aFastTransactionExitPointInterceptor, plugin, transformationId);
    }

    /**
     * Returns fixed answers: host resolution is requested at method begin and never at method end,
     * whatever the exit call.
     */
    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodEnd(CurrentExitCall currentExitCall) {
        return false;
    }

    /**
     * Returns the same injected resolver on every call; none of the arguments are consulted.
     */
    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
        Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context,
        CurrentExitCall exitCall) {
        return backendResolver;
    }

    /**
     * Extends the base snapshot with plugin data. The plugin cast relies on the SDKExitCall
     * holding an AAsyncExitEnd, which createExitCallWithPayload ensures for the calls it builds.
     */
    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName,
        Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context,
        ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall,
        boolean isDBCall, int timeTaken, IErrorObject errorObject, ADLevel logLevel) {
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);
        // Any other exit call type gets the base snapshot unchanged, with no plugin data.
        if (!(currentExitCall instanceof SDKExitCall)) {
            logger.warn("Current exit call is not SDKExitCall, snapshot may contain inaccurate information");
            return snapshotExitCall;
        }
        AAsyncExitEnd asyncExitEnd = (AAsyncExitEnd)((SDKExitCall) currentExitCall).getSDKPlugin();
        // The async object is computed again here with the end-time return value, and the code
        // below uses it to find the correlation info.
        Object payLoad = asyncExitEnd.getAsyncObject(invokedObject, paramValues, returnValue);
        // Removing the data context makes the next get() create a fresh SDKDataContext, so values
        // added for an earlier snapshot on this thread are not carried into this one. The user
        // context is not reset and persists.
        sdkDataContextThreadLocal.remove();
        // Plugin code runs inside a catch-all, so a failing plugin only loses its extra data, and
        // the base snapshot is still returned.
        try {
            asyncExitEnd.addSnapshotData(invokedObject, className, methodName, paramValues, thrownException, returnValue, sdkUserContextThreadLocal.get(), sdkDataContextThreadLocal.get());
        } catch (Exception e) {
            logger.warn("Hit exception in sdk exit snapshot data user code", e);
        }
        // Each map value is converted with toString; for example, an entry with key "queue" and
        // Integer value 3 becomes the pair queue = "3".
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, Object> entry: sdkDataContextThreadLocal.get().getDataMap().entrySet()) {
            nameValuePairs.add(new NameValuePair(entry.getKey(), entry.getValue().toString()));
        }
        // A null base snapshot skips all propagation, and the plugin data collected above is
        // dropped.
        if(snapshotExitCall!=null){
            snapshotExitCall.addProperties(nameValuePairs);
            snapshotExitCall.setDetailString(SDKDispatchUtil.generateDetailString(nameValuePairs));
            AsyncExitCorrelationInfo correlationInfo = null;
            // Without an async object there is nothing to correlate, so only this end call's
            // snapshot receives the data.
            if(payLoad != null) {
                correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payLoad);
            }
            // Propagate the snapshot data to the exit call recorded when the async exit started
            if (correlationInfo != null) {
                SnapshotExitCall originalCall = correlationInfo.getSnapshotExitCall();
                if(originalCall != null){
                    originalCall.setDetailString(snapshotExitCall.getDetailString());
                    originalCall.addProperties(nameValuePairs);
                }
            }
        }
        return snapshotExitCall;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM_ASYNC;
    }

    /**
     * Returns null for any plugin that is not AAsyncExitEnd, including a null plugin, because
     * instanceof is false for null.
     */
    private Object getAsyncObject(Object invokedObject, Object[] paramValues, Object returnValue, ASDKPlugin plugin) {
        if (plugin instanceof AAsyncExitEnd) {
            return ((AAsyncExitEnd)plugin).getAsyncObject(invokedObject, paramValues, returnValue);
        }
        return null;
    }

    /**
     * Returns null instead of an exit call when the plugin is not AAsyncExitEnd. When the payload
     * matches recorded correlation info, the exit call is built with that info's start times in
     * milliseconds and nanoseconds and its snapshot exit call. Otherwise the shorter constructor
     * is used without them. Both paths share this thread's SDKUserContext.
     */
    private CurrentExitCall createExitCallWithPayload(Object payload, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, ASDKPlugin plugin, int transformationId){
        if (!(plugin instanceof AAsyncExitEnd)) {
            logger.warn("plug in class is not an AAsyncExitEnd. This transaction will not be tracked");
            return null;
        }
        AAsyncExitEnd asyncExitEnd = (AAsyncExitEnd)plugin;
        AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payload);
        if (correlationInfo != null) {
            return new SDKExitCall(aFastTransactionExitPointInterceptor, correlationInfo.getStartTimeInMS(), correlationInfo.getStartTimeInNS(),
                transformationId, sdkUserContextThreadLocal.get(), true, asyncExitEnd, correlationInfo.getSnapshotExitCall());
        }
        return new SDKExitCall(aFastTransactionExitPointInterceptor, transformationId, sdkUserContextThreadLocal
            .get(), true, asyncExitEnd);
    }

}
