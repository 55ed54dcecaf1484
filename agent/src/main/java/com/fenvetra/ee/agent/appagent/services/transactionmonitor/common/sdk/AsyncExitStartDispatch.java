/*
 * Reports calls instrumented by an async exit-start SDK plugin as custom async exit points. Each
 * hook looks up the plugin for the call by its transformation id, and that plugin decides several
 * things: whether the async object is captured at begin or at end, when the backend is identified,
 * whether correlation runs at begin or end, how the correlation header is written into the call
 * and what the snapshot holds. A captured object is recorded with a timestamp, the current span
 * and the backend string, so a later matching event can be linked back to this exit. Two
 * per-thread contexts, one for user values and one for data values, are handed to the plugin
 * during a call. Both are cleared after the base end processing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.appdynamics.instrumentation.sdk.AOutOfProcessCorrelator;
import com.appdynamics.instrumentation.sdk.ASDKPlugin;
import com.appdynamics.instrumentation.sdk.template.async.AAsyncExitStart;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.OpenTelemetryModule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitRequestMetadata;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.selfmonitoring.AgentSelfMonitoringManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Instrumentation interceptor to handle the {@link AAsyncExitStart} SDK plugin
 *
 */

@Singleton
public class AsyncExitStartDispatch extends AFastTransactionExitPointInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.instrumentation.sdk.AsyncExitStartDispatch");

    /**
     * The ordinal of this dispatch's entry in the fast interceptor registry enum, returned by
     * getInterceptorId; reordering that enum changes the id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncExitStartDispatch.ordinal();
    private static final String NAME = "AsyncExitStartDispatch";
    private static final String DESC = "instrumentation.sdk.AAsyncExitStart";

    private final SDKDispatchUtil dispatchUtil;

    /**
     * This per-thread user context is given to the plugin when the exit call is created, when the
     * header is marshalled and when snapshot data is added. Each thread gets its own instance on
     * its first get, and onMethodEndTracked clears that instance rather than removing it, so each
     * thread keeps reusing one object.
     */
    private final ThreadLocal<SDKUserContext> sdkUserContextThreadLocal = new ThreadLocal<SDKUserContext>() {
        @Override
        protected SDKUserContext initialValue() {
            return new SDKUserContext();
        }
    };

    /**
     * The plugin fills this per-thread data context in addSnapshotData, and each entry in its map
     * becomes a snapshot property; it is cleared at method end like the user context.
     */
    private final ThreadLocal<SDKDataContext> sdkDataContextThreadLocal = new ThreadLocal<SDKDataContext>() {
        @Override
        protected SDKDataContext initialValue() {
            return new SDKDataContext();
        }
    };
    // Transaction Correlator
    private final TxCorrelator txCorrelator;
    /**
     * The registrar and the registry work together in propagateTransactionContext: the registry
     * maps a transformation id to registration info, and the registrar turns that info into the id
     * placed in the caller chain.
     */
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    private final AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry;
    private final SDKAsyncExitBackendResolver backendResolver;
    /**
     * Taken from txMonitor in the constructor; trackAsyncObject reports a business transaction
     * exit-call name to it for each tracked object.
     */
    private final AgentSelfMonitoringManager agentSelfMonitoringManager;
    /**
     * Fetched once at construction; trackAsyncObject stores the span this object reports as
     * current with each correlation info.
     */
    private OtelSdk otelSdk;

    @Inject
    public AsyncExitStartDispatch(AFTEPConstructorArgs constructorArgs,
                                  TxCorrelator txCorrelator,
                                  AsyncExitADDRegistrar asyncExitADDRegistrar,
                                  AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                  SDKDispatchUtil dispatchUtil,
                                  SDKAsyncExitBackendResolver backendResolver,
                                  OpenTelemetryModule openTelemetryModule) {
        super(constructorArgs);
        this.txCorrelator = txCorrelator;
        this.dispatchUtil = dispatchUtil;
        this.asyncExitADDRegistrar = asyncExitADDRegistrar;
        this.asyncExitADDRegInfoRegistry = asyncExitADDRegInfoRegistry;
        this.backendResolver = backendResolver;
        // txMonitor is an inherited field, and it is read here only after super(constructorArgs)
        // has run.
        this.agentSelfMonitoringManager = txMonitor.getAgentSelfMonitoringManager();
        this.otelSdk = openTelemetryModule.getOtelSdk();

    }

    /**
     * The base begin handling runs first. After that, the async object is tracked only when the
     * plugin has not asked to get it at end, and getPayload is passed null as the return value
     * because none exists yet. The base state is returned unchanged for the matching end call.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        Object state = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        // Track the async object on method begin unless the plugin asks for it on method end.
        ASDKPlugin plugin = dispatchUtil.getSDKPluginByTransformationId(transformationId);
        if (plugin instanceof AAsyncExitStart && !((AAsyncExitStart) plugin).getAsyncObjectOnEnd()) {
            trackAsyncObject(this.getPayload(invokedObject, null, paramValues, transformationId));
        }
        return state;
    }

    /**
     * Tracking at end happens only when the plugin wants the object on end and either nothing was
     * thrown or getAsyncObjectOnExeption allows it; for example, with onEnd true, an exception
     * thrown and onExeption false, nothing is tracked. Tracking runs before
     * super.onMethodEndTracked, and the thread-local contexts are cleared only after it, so the
     * base end processing can still see the values the plugin set.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Track the async object on method end if the plugin asks for it, skipping thrown exceptions
        // unless the plugin also wants those.
        ASDKPlugin plugin = dispatchUtil.getSDKPluginByTransformationId(transformationId);
        if (plugin instanceof AAsyncExitStart
                && ((AAsyncExitStart) plugin).getAsyncObjectOnEnd()
                && (thrownException == null
                    || ((AAsyncExitStart) plugin).getAsyncObjectOnExeption())) {
            // Allow the SDK plugin to capture the correlation object
             trackAsyncObject(this.getPayload(invokedObject, returnValue, paramValues, transformationId));
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
        // clear the context per request
        sdkUserContextThreadLocal.get().clear();
        sdkDataContextThreadLocal.get().clear();
    }

    /**
     * Builds the exit call at begin, or returns null when the transformation id maps to no
     * AAsyncExitStart plugin. resolveHostOnBegin starts as true, so if identifyOnEnd throws, the
     * backend is still resolved at begin; if identifyOnEnd returns true, the flag becomes false.
     * The SDKExitCall keeps the current thread's user context and the plugin, and later hooks read
     * them back.
     */
    @Override
    protected CurrentExitCall createCurrentExitCall(
            IBTContext btContext,
            AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject,
            String className, String methodName, Object[] paramValues, int transformationId) {

        boolean resolveHostOnBegin = true;
        ASDKPlugin plugin = dispatchUtil.getSDKPluginByTransformationId(transformationId);
        if (!(plugin instanceof AAsyncExitStart)) {
            logger.warn("plug in class is not an AAsyncExitStart. This transaction will not be tracked");
            return null;
        }
        AAsyncExitStart asyncExitStart = (AAsyncExitStart) plugin;
        try {
            resolveHostOnBegin = !asyncExitStart.identifyOnEnd();
        } catch (Exception e1) {
            logger.warn("Caught exception determining when to identify AAsyncExitStart", e1);
        }

        return new SDKExitCall(aFastTransactionExitPointInterceptor, transformationId, sdkUserContextThreadLocal.get(), resolveHostOnBegin, asyncExitStart);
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
    protected boolean isAsync() {
        return true;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return false;
    }

    /**
     * Returns the timing chosen in createCurrentExitCall; exit calls of any other type resolve at
     * begin.
     */
    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        if (currentExitCall instanceof SDKExitCall) {
            return ((SDKExitCall) currentExitCall).isResolveHostOnBegin();
        }
        return true;
    }

    /**
     * For an SDKExitCall this is the exact complement of the begin check, so the backend is
     * resolved in exactly one phase; other exit call types never resolve at end.
     */
    @Override
    protected boolean isHostResolverOnMethodEnd(CurrentExitCall currentExitCall) {
        if (currentExitCall instanceof SDKExitCall) {
            return !((SDKExitCall) currentExitCall).isResolveHostOnBegin();
        }
        return false;
    }

    /**
     * All arguments are ignored, and the one injected resolver is returned for every call.
     */
    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                     Object[] paramValues, Throwable thrownException, Object returnValue,
                                     IRequestDataStore context, CurrentExitCall exitCall) {
        return backendResolver;
    }

    /**
     * Correlation runs at begin only when the plugin is also an AOutOfProcessCorrelator that has
     * correlation enabled and has chosen begin; any other plugin gets false.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        ASDKPlugin plugin = dispatchUtil.getSDKPluginByTransformationId(transformationId);
         // Correlation can be enabled via the plugin
        if ((Object) plugin instanceof AOutOfProcessCorrelator) {
            AOutOfProcessCorrelator exit = (AOutOfProcessCorrelator) (Object) plugin;
            return exit.isCorrelationEnabled() && exit.isCorrelationEnabledForOnMethodBegin();
        }
        return false;
    }

    /**
     * This mirrors the begin test: when correlation is enabled, exactly one of the two methods
     * returns true; a plugin that is not a correlator gets false from both.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        ASDKPlugin plugin = dispatchUtil.getSDKPluginByTransformationId(transformationId);
        if ((Object) plugin instanceof AOutOfProcessCorrelator) {
            AOutOfProcessCorrelator exit = (AOutOfProcessCorrelator) (Object) plugin;
            return exit.isCorrelationEnabled() && !exit.isCorrelationEnabledForOnMethodBegin();
        }
        return false;
    }

    /**
     * Gets an id from the registrar for this transformation's registration info and builds the
     * caller chain with that id. With a transaction context, the header carries the chain and a
     * flag that is true when the plugin does not resolve to a node; with a null context, a
     * disabling header is used instead. The plugin then writes the header into the call through
     * marshalTransactionContext. Any exception from that plugin code is logged and swallowed, so
     * the instrumented call goes on.
     */
    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName,
                                               Object[] paramValues, Throwable thrownException, Object returnValue,
                                               ICurrentTransactionContext context, int transformationId) {
        ASDKPlugin plugin = dispatchUtil.getSDKPluginByTransformationId(transformationId);
        if (!(plugin instanceof AAsyncExitStart)) {
            logger.warn("Plugin is not an AAsyncExitStart, will not propagate correlation header");
            return;
        }
        AAsyncExitStart start = (AAsyncExitStart) plugin;
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(asyncExitADDRegInfoRegistry.getSDKADDRegInfo(transformationId));
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, context);
        String correlationHeader;
        boolean doNotResolveBackend = !start.resolveToNode();
        if (context != null) {
            correlationHeader = txCorrelator.getCorrelationHeader(context, doNotResolveBackend, chain);
        } else {
            correlationHeader = txCorrelator.getDisablingCorrelationHeader();
        }
        String transactionHeader = correlationHeader;
        try {
            start.marshalTransactionContext(transactionHeader, invokedObject, className,
                    methodName, paramValues, thrownException, returnValue, sdkUserContextThreadLocal.get());
        } catch (Exception e) {
            logger.warn("Hit exception in sdk exit marshal code", e);
        }
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
    }

    /**
     * Only SDKExitCall instances get plugin snapshot data. The plugin fills the per-thread data
     * context, and each map entry becomes a name-value pair whose value is its toString. The same
     * list feeds both the properties and the detail string. If plugin code or the copy loop
     * throws, the exception is logged and neither setter runs.
     */
    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall,
                                                    Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, Throwable thrownException, Object returnValue,
                                                    SnapshotExitCall exitCallDetail) {
        if (currentExitCall instanceof SDKExitCall) {
            SDKExitCall sdkExitCall = (SDKExitCall) currentExitCall;

            AAsyncExitStart exit = (AAsyncExitStart) sdkExitCall.getSDKPlugin();
            if (exit == null) {
                logger.debug("Exit object not found in sdkExitCall");
                return;
            }
            try {
                exit.addSnapshotData(invokedObject, className, methodName, paramValues,
                        thrownException, returnValue, sdkUserContextThreadLocal.get(), sdkDataContextThreadLocal.get());

                // Acquire name-value pairs from SDKData object to snapshot
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                for(Map.Entry<String, Object> entry : sdkDataContextThreadLocal.get().getDataMap().entrySet()) {
                    nameValuePairs.add(new NameValuePair(entry.getKey(), entry.getValue().toString()));
                }
                exitCallDetail.addProperties(nameValuePairs);
                exitCallDetail.setDetailString(SDKDispatchUtil.generateDetailString(nameValuePairs));
            } catch (Exception e) {
                logger.warn("Hit exception in sdk exit snapshot data user code", e);
            }
        }
    }

    /**
     * Builds the base snapshot first, then returns what AsyncExitPointUtil gives back after adding
     * the async exit property for the given context.
     */
    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName,
                                                Object[] paramValues, Throwable thrownException, Object returnValue,
                                                ICurrentTransactionContext context, ICurrentRequestContext requestContext,
                                                IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall,
                                                boolean isDBCall, int timeTaken, IErrorObject errorObject, ADLevel logLevel) {
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues,
                thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall,
                isDBCall, timeTaken, errorObject, logLevel);
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
    }

    /**
     * Every call is reported as this type; trackAsyncObject also uses its ordinal to check whether
     * nanosecond timing is enabled.
     */
    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM_ASYNC;
    }

    @Override
    public int getPriority() {
        return 6004;
    }

    /**
     * Asks the plugin for the async object, using the target, the arguments and the return value;
     * the begin path passes null as returnValue. A plugin that is not an AAsyncExitStart yields
     * null, and trackAsyncObject treats null as nothing to track.
     */
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues, int transformationId) {
        ASDKPlugin plugin = dispatchUtil.getSDKPluginByTransformationId(transformationId);
        if (!(plugin instanceof AAsyncExitStart)) {
            logger.warn("plugin is not an AAsyncExitStart, Exit call ART will not be accurate");
            return null;
        }
        return ((AAsyncExitStart) plugin).getAsyncObject(invokedObject, paramValues, returnValue);
    }

    /**
     * Records correlation info for the async object so that a later event can be linked back to
     * this exit. It returns without recording when the thread has no current transaction or that
     * transaction has no current exit call.
     */
    private void trackAsyncObject(Object payLoad) {
        if(payLoad != null) {
            IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
            final ICurrentTransactionContext currentTransactionContext = btContext.getCurrentTransaction();

            if (currentTransactionContext == null ||
                    currentTransactionContext.getCurrentExitCall() == null) {
                logger.debug("Not Tracking correlation info for async start as ctc is null");
                return;
            }
            // Nanosecond start time is only taken when enabled for this exit type
            long exitStartTicks = 0;
            if(TransactionMonitoringService.isExitTypeEnabledForNsMetrics(EnumHelper.getOrdinal(getExitPointType()))){
                exitStartTicks = ClockUtils.getNanoTime();
            }


            // The payload is stored in the request data store under ASYNCEXIT before the
            // correlation info is built.
            currentTransactionContext.getRequestDataStore().setRequestDataStoreMetadata(RequestDataStoreMetadataType.ASYNCEXIT, new AsyncExitRequestMetadata(payLoad));
            // The info holds wall-clock time, the nanosecond ticks, the context's hash code, the
            // current span and the current exit call's backend string.
            AsyncExitCorrelationInfo correlationInfo = new AsyncExitCorrelationInfo(ClockUtils.getCurrentTime(),
                    exitStartTicks, currentTransactionContext.hashCode());
            correlationInfo.setSpan(otelSdk.peekSpan()); // Keep the current span with the correlation info
            correlationInfo.setBackEndString(currentTransactionContext.getCurrentExitCall().getBackendCachableString());
            // The exit-call name reported to self monitoring comes from the original context when
            // there is one, and from the current context otherwise.
            ICurrentTransactionContext originalCTC = currentTransactionContext.getOriginalCTC();
            if (originalCTC != null) {
                agentSelfMonitoringManager.collectBTExitCallName(originalCTC.getTransactionName());
            } else {
                agentSelfMonitoringManager.collectBTExitCallName(currentTransactionContext.getTransactionName());
            }
            this.txMonitor.trackAsyncExitCorrelationInfo(payLoad, correlationInfo);
            logger.debugParams("Tracking correlation info for async start [{}] ", correlationInfo);
        }
    }
}
