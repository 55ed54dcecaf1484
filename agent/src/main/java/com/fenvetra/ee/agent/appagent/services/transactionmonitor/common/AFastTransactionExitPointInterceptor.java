/*
 * Tracks outgoing calls made by intercepted methods. onMethodBeginTracked runs before the call and
 * onMethodEndTracked after it. The two share state through a CurrentExitCall, which is held by the
 * thread's transaction context or, when there is none, by its request context. The invocation that
 * creates the exit call is first in chain; nested invocations reuse it. Only the originating
 * invocation ends the exit call, reports metrics, builds snapshot data and clears it. Backend
 * identification, correlation propagation and OpenTelemetry spans run at begin or at end, as the
 * subclass hooks decide.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.opentelemetry.NoopOtelSDK;
import com.appdynamics.opentelemetry.api.NoOpPropagator;
import com.appdynamics.opentelemetry.api.OtelBaggageEntry;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.appdynamics.opentelemetry.api.OtelSpan;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.appdynamics.opentelemetry.context.propagation.OtelTraceContextProvider;
import com.fenvetra.ee.agent.appagent.boot.heapcount.AHeapCounter;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.AppdOpenTelemetryConfiguration;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.BasicCallGraphGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.CustomCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.ResultSetTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.ISocketInfoExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizExitNotificationHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IHeapAllocationTracer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IHeapCountController;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ICurrentTransactionContextBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBTDiscoveryOperationsHandler;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.transactionmonitor.EntryExitPointTypeUtils;
import com.fenvetra.ee.agent.util.transactionmonitor.EntryExitPointTypeUtilsHelper;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base for exit point interceptors. Subclasses supply the exit type, the exit call
 * factory, the backend resolver, the begin or end correlation choice and the propagation hooks.
 * Optional hooks add span names, span attributes, snapshot details and backend re-identification.
 */
public abstract class AFastTransactionExitPointInterceptor extends AFastTrackedMethodInterceptor
{

    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.AFastTransactionExitPointInterceptor");
    /**
     * One shared generator for all interceptors, passed to transient stack trace reporting at
     * begin.
     */
    private static final BasicCallGraphGenerator basicCallGraphGenerator = new BasicCallGraphGenerator();
    protected final static int DEFAULT_TRANSFORMATION_ID = -1;
    /**
     * Separator placed between the context and the call environment in trace messages.
     */
    private static final String ENV = "< env > ";

    /**
     * The transaction monitor gives access to config, snapshot, error and metric reporters. Every
     * reporting path below goes through it.
     */
    protected final TransactionMonitor txMonitor;
    protected final ThreadLocalManager threadLocalManager;
    protected final TraceContextConfiguration traceContextConfiguration;
    private final TransientBTDiscoveryOperationsHandler transientBTOpHandler;
    private final NetVizExitNotificationHandler netVizExitNotificationHandler;
    private final SocketEventManager socketEventManager;

    /**
     * Never null: when there is no injector it is NoopOtelSDK, so span calls can still be made.
     */
    protected final OtelSdk otelSdk;

    /**
     * Null when there was no injector at construction, which makes isOpentelemetryTracingEnabled
     * false.
     */
    private final AppdOpenTelemetryConfiguration otelConfiguration;
    protected static final long NO_CUSTOM_EXIT_POINT = -1;


    /**
     * Takes every collaborator from the global injector and the monitor from
     * TransactionMonitoringService. With no injector, all service fields stay null and only
     * otelSdk gets a usable no-op value.
     */
    public AFastTransactionExitPointInterceptor()
    {
        this.txMonitor = TransactionMonitoringService.getTransactionMonitor();

        // The injector is fetched again for each field, so each one reads whatever the injector
        // returns at construction time.
        if (LifeCycleManager.getInjector() != null) {
            this.netVizExitNotificationHandler = LifeCycleManager.getInjector().netVizExitNotificationHandler();
            this.threadLocalManager = LifeCycleManager.getInjector().getThreadLocalManager();
            this.transientBTOpHandler = LifeCycleManager.getInjector().getTransientBTDiscoveryOperationsHandler();
            this.socketEventManager = LifeCycleManager.getInjector().socketEventManager();
            this.traceContextConfiguration = LifeCycleManager.getInjector().getTraceContextConfiguration();
            this.otelSdk = LifeCycleManager.getInjector().getOpenTelemetryModule().getOtelSdk();
            this.otelConfiguration = LifeCycleManager.getInjector().getAppdOpenTelemetryConfiguration();
        } else {
            logger.error("LifeCycleManager.getInjector() is null, setting netVizExitNotificationHandler and threadLocalManager as null.");
            this.netVizExitNotificationHandler = null;
            this.threadLocalManager = null;
            this.transientBTOpHandler = null;
            this.socketEventManager = null;
            this.traceContextConfiguration = null;
            this.otelSdk = NoopOtelSDK.INSTANCE;
            this.otelConfiguration = null;
        }
    }

    /**
     * @param aFastTransactionExitPointInterceptor_Constructor_Args contains arguments that are used to initialize
     *                                                              services like ThreadLocalManager,
     *                                                              TransientBTDiscoveryOperationsHandler
     */
    public AFastTransactionExitPointInterceptor(AFTEPConstructorArgs aFastTransactionExitPointInterceptor_Constructor_Args)
    {

        // Takes the exit call services from the argument object, but still reads the OpenTelemetry
        // SDK and configuration from the injector. It uses the same no-op fallback as the
        // no-argument constructor.
        this.txMonitor = aFastTransactionExitPointInterceptor_Constructor_Args.getTransactionMonitor();
        this.transientBTOpHandler = aFastTransactionExitPointInterceptor_Constructor_Args.getTransientBTOpHandler();
        this.netVizExitNotificationHandler = aFastTransactionExitPointInterceptor_Constructor_Args.getNetVizExitNotificationHandler();
        this.threadLocalManager = aFastTransactionExitPointInterceptor_Constructor_Args.getThreadLocalManager();
        this.socketEventManager = aFastTransactionExitPointInterceptor_Constructor_Args.getSocketEventManager();
        this.traceContextConfiguration = aFastTransactionExitPointInterceptor_Constructor_Args.getTraceContextConfiguration();

        ServiceComponent instance = LifeCycleManager.getInjector();
        if (instance != null) {
            this.otelSdk = instance.getOpenTelemetryModule().getOtelSdk();
            this.otelConfiguration = instance.getAppdOpenTelemetryConfiguration();
        } else {
            this.otelSdk = NoopOtelSDK.INSTANCE;
            this.otelConfiguration = null;
        }
    }

    /**
     * False whenever otelConfiguration is null, so tracing config is only honoured when the
     * injector existed at construction.
     */
    protected boolean isOpentelemetryTracingEnabled() {
        return otelConfiguration != null && otelConfiguration.isTracingEnabled();
    }

    /**
     * Subclass opt-in: with the default false, OpenTelemetry stays off for this exit type even
     * when tracing is enabled in config.
     */
    public boolean isOpenTelemetrySupportedForFramework() {
        return false;
    }

    /**
     * Both must hold. For example, tracing enabled in config with a subclass that does not
     * override the framework check gives false, so createOutgoingSpan and endSpan do nothing.
     */
    public boolean isOpenTelemetryEnabled()
    {
        return isOpentelemetryTracingEnabled() && isOpenTelemetrySupportedForFramework();
    }

    /**
     * Creates the outgoing span for a first-in-chain exit and stores it on the identification
     * context of the BT context's current transaction. setupCorrelation later reads the span from
     * there to propagate it.
     */
    protected void createOutgoingSpan(Object invokedObject, String className, String methodName,
                                      Object[] paramValues, int transformationId, CurrentExitCall currentExitCall,
                                      IBTContext btContext, ITransactionContinuationInfo correlationInfo)
    {
        if (!isOpenTelemetryEnabled()) {
            return;
        }

        OtelTraceContextProvider contextProvider = provideAppdynamicsTraceContextProvider(invokedObject, className,
                methodName, paramValues, transformationId, currentExitCall);
        // A null continuation info gives the SDK a null parent span.
        OtelSpan parentSpan = correlationInfo == null? null : correlationInfo.getOtelSpan();
        OtelSpan otelSpan = otelSdk.createOutgoingSpan(contextProvider, parentSpan);
        TransactionIdentificationContext tic = btContext.getCurrentTransaction().getTransactionIdentificationContext();
        logger.debug("setting otel span in tic, later used to set correlationInfo at exitstart");
        tic.setOtelSpan(otelSpan);
    }

    /**
     * Treats both MQ exits and async messaging exits as producers. The flag selects the producer
     * span end in endSpan and is passed to the trace context provider.
     */
    private boolean isExitMQ(CurrentExitCall currentExitCall) {
        return EntryExitPointTypeUtils.isExitMQ(currentExitCall.getExitType()) || EntryExitPointTypeUtils.isAsyncMessaging(currentExitCall.getExitType());
    }

    /**
     * Collects the span inputs: the name from getSpanName, the propagator from the three-argument
     * hook with a null return value, the subclass attributes, the correlation-header baggage and
     * the producer flag.
     */
    protected OtelTraceContextProvider provideAppdynamicsTraceContextProvider(Object invokedObject, String className,
                                                                              String methodName, Object[] paramValues, int transformationId, CurrentExitCall currentExitCall)
    {
        final String spanName = getSpanName(currentExitCall, className, methodName, paramValues);
        OtelPropagator propagator = provideAppdynamicsPropagator(invokedObject, paramValues, null);
        return otelSdk.createOtelTraceContextProvider(spanName, propagator,
                provideAppdynamicsSpanAttributes(currentExitCall), provideAppdynamicsBaggageEntry(), isExitMQ(currentExitCall));
    }

    /**
     * Uses the subclass-generated name when it is not empty. Otherwise it falls back to
     * className:methodName, so class com.example.Client and method send give
     * com.example.Client:send.
     */
    protected String getSpanName(CurrentExitCall currentExitCall, String className, String methodName,
                                 Object[] paramValues)
    {
        String spanName = generateSpanNameFromExitCall(currentExitCall);
        if (StringOperations.isNotEmpty(spanName))
        {
            return spanName;
        } else
        {
            logger.trace("Host not found. Using a default className:methodName span name");
            return className + ":" + methodName;
        }
    }

    /**
     * Returns empty by default, so getSpanName uses the className:methodName fallback unless a
     * subclass overrides this.
     */
    protected String generateSpanNameFromExitCall(CurrentExitCall currentExitCall)
    {
        return "";
    }

    /**
     * Three-argument variant used by correlation, which may run after the call and so may have a
     * return value. By default it ignores returnValue and defers to the two-argument hook.
     */
    @SuppressWarnings("unchecked")
    protected OtelPropagator<Object> provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues, Object returnValue)
    {
        return provideAppdynamicsPropagator(invokedObject, paramValues);
    }

    /**
     * For exits whose propagator needs only the call's arguments; the no-op propagator by default.
     */
    protected OtelPropagator provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues)
    {
        return NoOpPropagator.INSTANCE;
    }

    /**
     * Returns a new empty list on each call; subclasses supply exit-specific attributes.
     */
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(CurrentExitCall currentExitCall) {
        return new ArrayList<>();
    }

    /**
     * Builds a one-element baggage list whose value comes from provideCorrelationHeader, which is
     * null by default. A fresh list is built for every new span and for every propagation in
     * setupCorrelation.
     */
    private List<OtelBaggageEntry> provideAppdynamicsBaggageEntry(){
        List<OtelBaggageEntry> baggages = new ArrayList<>();
        String singularityHeader = provideCorrelationHeader();
        baggages.add(otelSdk.createOtelBaggageEntry("singularityheader", singularityHeader));
        return baggages;
    }

    /**
     * Default returns no host; nothing in this class calls it.
     */
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName,
                                          Object[] paramValues) {
        return null;
    }

    /**
     * Value carried in the correlation-header baggage entry; null unless a subclass supplies one.
     */
    protected String provideCorrelationHeader() {
        return null;
    }

    /**
     * Ends the span opened at begin. Async exits pop the span, messaging exits end a producer span
     * and all others end a client span. Async is tested first, so an async messaging exit pops its
     * span instead of ending a producer span.
     */
    private void endSpan(CurrentExitCall exitCall) {
        if (isOpenTelemetryEnabled()) {
            if (isAsync()) {
                otelSdk.popSpan();
            } else if (isExitMQ(exitCall)) {
                otelSdk.endProducerSpan();
            } else {
                otelSdk.endClientSpan();
            }
        }
    }

    /**
     * These three flags ask the interception machinery to pass parameters to begin, to call end at
     * all, and to pass the return value to end. The end logic uses all three.
     */
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return true;
    }

    /**
     * Returns the CurrentExitCall only when this invocation created it. It returns null when there
     * is no usable context, monitoring is disabled, creation failed, the host is invalid, or the
     * call is nested and reuses an existing exit call. onMethodEndTracked treats a non-null state
     * as first in chain.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int transformationId)
    {
        CurrentExitCall currentExitCall = null;
        Object methodContext = null;
        boolean isDebugLogLevel = logger.isDebugEnabled();
        boolean isTraceLogLevel = logger.isTraceEnabled();

        logTraceOnMethodBegin(invokedObject, className, methodName, transformationId, isTraceLogLevel);
        // Each begin fetches or creates the thread's BT context. The transaction and request
        // contexts read from it choose the path below.
        final IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        final ICurrentTransactionContext ctContext = btContext.getCurrentTransaction();
        final ICurrentRequestContext requestContext = btContext.getCurrentRequestContext();
        // Transient stack reporting is skipped inside a transient BT. Otherwise it is told whether
        // both contexts are absent, meaning the exit ran outside any known request.
        if (!btContext.isInsideTransientBT())
        {
            UninstrumentedCodeUtils.reportTransientStackTraceIfEnabled(
                    ctContext == null && requestContext == null, transientBTOpHandler,
                    basicCallGraphGenerator, getExitPointName(), getExitPointType()
            );
        }

        // No transaction context, and either no request context or one created by a service
        // endpoint, means nothing is tracked. The only possible work is propagation with a null
        // context, which happens only when begin-time correlation applies, downstream detection is
        // disabled and correlation is not disabled for this exit.
        if (ctContext == null && (requestContext == null || requestContext.isCreatedByServiceEndpoint()))
        {
            if (isTransactionCorrelationOnMethodBegin(transformationId))
            {
                if (txMonitor.isDownstreamTransactionDetectionDisabled())
                {
                    /** If correlation is disabled we shouldn't propagate the context */
                    if (!txMonitor.getExitCallMonitoringConfig().disableCorrelation(
                            getExitPointType(), getExitPointName(), null))
                    {
                        propagateTransactionContext(invokedObject, className, methodName, paramValues, null, null, null,
                                transformationId);
                    }
                }

            }
            // The optional stack walk and the debug message run before the method returns null, so
            // no exit call is created on this path.
            logRequestStackIfEnabled();
            logDebugContextAreNull(className, methodName, isDebugLogLevel);
            return null;
        }

        // Checked only after the context test. A disabled exit creates no exit call and does no
        // correlation, so begin returns null.
        if (disableMonitoring(ctContext))
        {

            logger.debug("onMethodBeginTracked exiting because monitoring is disabled");
            return null;
        }

        try
        {
            boolean firstInChainExitCall = false;
            // exitCallTracker holds the current exit call, the exit call counter and the snapshot
            // limits for the rest of this call. Both context types implement IRequestDataStore.
            IRequestDataStore exitCallTracker = ctContext;
            if (ctContext == null)
            {
                // We don't have a transaction context, use the request context as the store for current exit call
                exitCallTracker = requestContext;
            }

            // A non-null exit call means an outer intercepted method on this thread already opened
            // this exit. This invocation is then nested and only adds host resolution and
            // correlation.
            currentExitCall = exitCallTracker.getCurrentExitCall();
            if (currentExitCall == null)
            {
                // A null result from the subclass factory makes begin return null with nothing
                // stored.
                currentExitCall = createCurrentExitCall(btContext, this, invokedObject, className, methodName,
                        paramValues, transformationId);
                logTraceFirstInChain(invokedObject, className, methodName, paramValues, isTraceLogLevel, ctContext,
                        currentExitCall);
                if (currentExitCall != null)
                {
                    // The new exit call is registered with async local storage, when the injector
                    // exists, before it is stored on the tracker.
                    if (LifeCycleManager.getInjector() != null)
                    {
                        LifeCycleManager.getInjector().getAsyncLocalStorageManager().setCurrentExitCall(currentExitCall);
                    }
                } else
                {
                    logger.debug("onMethodBeginTracked exiting because could not create currentExitCall");
                    return null;
                }
                // Once stored, the exit call is reused by nested interceptors. methodContext
                // becomes the value this method returns.
                exitCallTracker.setCurrentExitCall(currentExitCall);
                firstInChainExitCall = true;
                methodContext = currentExitCall;

                // The exit is registered with the socket event manager only when one was injected
                // and it is enabled.
                if (socketEventManager != null && socketEventManager.isEnabled()) {
                    socketEventManager.registerExitForNetviz();
                }
            } else
            {
                logTraceTransactionContext(invokedObject, className, methodName, paramValues, isTraceLogLevel, ctContext);
            }
            // Begin-time host resolution is a subclass choice. The backend is identified only
            // while the exit call has neither a component id nor exit call info. For a nested call
            // it is identified only if the exit call is not a CustomCurrentExitCall.
            if (isHostResolverOnMethodBegin(currentExitCall))
            {
                if (isDebugLogLevel)
                {
                    logger.debug("hostResolver=true, compId=" + currentExitCall.getComponentID());
                }

                if (currentExitCall.getComponentID() == null
                        && currentExitCall.getExitCallInfo() == null
                        && isFirstInChainOrNotCustomExitCall(currentExitCall, firstInChainExitCall)) {
                    // identifyBackend returns false when there is no resolver, when the resolver
                    // is uninitialized, when an overflow backend is not registered, or when no
                    // host info results.
                    boolean validHost = identifyBackend(currentExitCall, invokedObject, className, methodName,
                            paramValues, null, null, ctContext);
                    if (!validHost)
                    {
                        // An unresolved backend still gets correlation when begin-time correlation
                        // applies. setupCorrelation marks propagation disabled first, because the
                        // component id is null. The exit call is then removed from the tracker and
                        // null returned, so end finds nothing to finish.
                        if (isTransactionCorrelationOnMethodBegin(transformationId))
                        {
                            setupCorrelation(ctContext, currentExitCall, invokedObject, className, methodName, paramValues, null, null, transformationId, btContext.isDoNotPropagate());
                        }
                        exitCallTracker.setCurrentExitCall(null);
                        if (isDebugLogLevel)
                        {
                            logger.debug("onMethodBeginTracked exiting because not validHost");
                        }

                        return null;
                    }
                }
                // Exit calls that expose socket info are registered for network visibility whether
                // the host was resolved just now or earlier.
                if (currentExitCall instanceof ISocketInfoExitCall) {
                    netVizExitNotificationHandler.registerExitCall((ISocketInfoExitCall) currentExitCall);
                }
            }
            // Only the first-in-chain invocation takes a number from the store's counter.
            // createSnapshotExitCall later appends that number to the snapshot sequence string.
            if (firstInChainExitCall)
            {
                int correlatedExitCallCount = exitCallTracker.incrementAndGetExitCallCounter();
                currentExitCall.setExitCallCounter(correlatedExitCallCount);

                // A begin sample needs a transaction context with snapshots enabled, an exit not
                // marked high volume, and a store that is still under its exit call limit.
                if (ctContext != null && (ctContext.isSnapshotEnabled()) && !currentExitCall.isHighVolume()
                && !ctContext.isExitCallLimitReached())
                {
                    txMonitor.getSnapshotService().collectSampleForExitCallBegin(ctContext, getExitPointType(), currentExitCall);
                }
            }

            // Nested invocations also attempt correlation. setupCorrelation keeps a flag on the
            // exit call, so headers go out at most once per exit call.
            if (isTransactionCorrelationOnMethodBegin(transformationId))
            {
                setupCorrelation(ctContext, currentExitCall, invokedObject, className, methodName, paramValues, null, null, transformationId, btContext.isDoNotPropagate());
            }
            // Span creation depends on methodContext, so nested invocations never open a second
            // span for the same exit.
            if (methodContext != null)
            {
                createOutgoingSpan(invokedObject, className, methodName, paramValues, transformationId, currentExitCall,
                        btContext, getTransactionContinuationInfo(btContext));
            }
            if (isDebugLogLevel)
            {
                logger.debug("Exit call set to " + currentExitCall);
            }
        } catch (Throwable e)
        {
            // A failure after the exit call was created is logged and swallowed. methodContext is
            // still returned so the end path can finish and clear the exit call.
            logger.error("Error in onMethodBeginTracked for exit call  "
                    + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues, null, null)
                    + " of the type " + getExitPointType() + ", Current TC : " + ctContext, e);
        }
        logTraceOnMethodBeginExiting(isTraceLogLevel, methodContext);
        return methodContext;
    }

    /**
     * Finds the parent span source: in-process correlation info on the BT context first, then the
     * current transaction's identification context. If neither exists it logs and returns null.
     */
    private ITransactionContinuationInfo getTransactionContinuationInfo(IBTContext btContext) {
        ITransactionContinuationInfo correlationInfo = btContext.getInProcessCorrelationInfo();
        if (correlationInfo == null) {
            ICurrentTransactionContext ctContext = btContext.getCurrentTransaction();
            if (ctContext != null) {
                correlationInfo = ctContext.getTransactionIdentificationContext();
            }
        }

        if (correlationInfo == null) {
            logger.debug("returning ContinuationInfo is null, not able to propagate otelSpan correctly");
        }
        return correlationInfo;
    }

    private void logTraceOnMethodBeginExiting(boolean isTraceLogLevel, Object methodContext) {
        if (isTraceLogLevel)
        {
            logger.trace("onMethodBeginTracked exiting normally with methodContext " + methodContext);
        }
    }

    private void logTraceTransactionContext(Object invokedObject, String className, String methodName,
                                            Object[] paramValues, boolean isTraceLogLevel, ICurrentTransactionContext ctContext) {
        if (isTraceLogLevel)
        {
            logger.trace("** TEXP Nested : Begin Context > " + ctContext + ENV
                    + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues, null, null)
                    + "<");
        }
    }

    private void logTraceFirstInChain(Object invokedObject, String className, String methodName, Object[] paramValues,
                                      boolean isTraceLogLevel, ICurrentTransactionContext ctContext, CurrentExitCall currentExitCall) {
        if (isTraceLogLevel)
        {
            logger.trace("## TEXP First in chain: Begin Context > " + ctContext + ENV
                    + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues, null, null)
                    + "< + Created Exit Call " + currentExitCall);
        }
    }

    private void logTraceOnMethodBegin(Object invokedObject, String className, String methodName, int transformationId,
                                       boolean isTraceLogLevel) {
        if (isTraceLogLevel)
        {
            logger.trace("onMethodBeginTracked entered for invoked object "
                    + ((invokedObject != null) ? invokedObject.toString() : "null") + " className " + className
                    + "method name " + methodName + " transformationId " + String.valueOf(transformationId));
        }
    }

    /**
     * Backend identification runs for the first-in-chain invocation, or for any exit call that is
     * not a CustomCurrentExitCall. For example, a nested invocation on a custom exit call skips
     * it.
     */
    private boolean isFirstInChainOrNotCustomExitCall(CurrentExitCall currentExitCall, boolean isFirstInChainExitCall) {
        return isFirstInChainExitCall || !(currentExitCall instanceof CustomCurrentExitCall);
    }

    /**
     * Subclass factory for the exit call, which receives this interceptor as its delegate. A null
     * result means the exit is not tracked.
     */
    protected abstract CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor agentTMDelegate,
                                                             Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId);

    /**
     * Propagates correlation for one exit call, at most once. It covers the transaction context
     * through the subclass, the trace context when enabled, and the OpenTelemetry span with
     * baggage. With a null transaction context, only the transaction propagation hook runs.
     */
    private void setupCorrelation(ICurrentTransactionContext context, CurrentExitCall currentExitCall,
                                  Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException,
                                  Object returnValue, int transformationId, boolean isDoNotPropagate)
    {
        // Correlation stops here if config disables it for this type, name and exit call, or if
        // the BT context is marked do-not-propagate. The propagated flag stays unset in that case,
        // so a later attempt is checked again.
        if (txMonitor.getExitCallMonitoringConfig().disableCorrelation(getExitPointType(), getExitPointName(), currentExitCall) || isDoNotPropagate)
        {
            return;
        }

        // After the flag is set, later calls from nested interceptors, or from both begin and end,
        // do nothing.
        if (!currentExitCall.hasPropogatedContext())
        {
            if (currentExitCall.getComponentID() == null)
            {
                // Disable propagation when the component is not identified
                currentExitCall.setDisablePropogation(true);
            }
            // The transaction propagation hook runs even when propagation was just disabled. By
            // then the disable flag is already set on the exit call it receives.
            propagateTransactionContext(invokedObject, className, methodName, paramValues, thrownException, returnValue,
                    context, transformationId);



            // Trace context propagation needs it enabled in configuration and a trace context
            // present on the transaction.
            if (traceContextConfiguration.isPropagationEnabled() && context != null
                    && context.getTraceContext() != null) {
                propagateTraceContext(invokedObject, paramValues, thrownException, returnValue,context.getTraceContext());
            }
            // The flag is set after transaction and trace context propagation. The OpenTelemetry
            // step below neither depends on it nor changes it.
            currentExitCall.setPropogatedContext(true);

            // The span stored by createOutgoingSpan is propagated with fresh baggage through the
            // three-argument propagator hook. The span's own propagated state stops it from being
            // sent twice.
            if(context != null && context.getTransactionIdentificationContext() != null){
                OtelSpan otelSpan = context.getTransactionIdentificationContext().getOtelSpan();
                if (!otelSpan.isSpanPropagated()) {
                    OtelPropagator<Object> propagator = provideAppdynamicsPropagator(invokedObject, paramValues, returnValue);
                    List<OtelBaggageEntry> baggage = provideAppdynamicsBaggageEntry();
                    otelSdk.propagateSpanAndBaggage(otelSpan, propagator, baggage);
                }
            }
        }
    }

    /**
     * Runs after the intercepted call returns or throws, reading the exit call from the same store
     * that begin used. It may resolve the backend and correlate. For the originating invocation it
     * ends the exit call, reports metrics, builds snapshot data and notifies listeners, and its
     * finally block clears the exit call and ends the span, even on the invalid-host return.
     */
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {

        CurrentExitCall currentExitCall = null;
        // The level is read once and passed to the reporting helpers, which compare against it
        // instead of querying the logger again.
        final ADLevel logLevel = logger.getLevel();
        final boolean isDebugLogLevel = logger.isDebugEnabled();
        final boolean isTraceLogLevel = logger.isTraceEnabled();
        logTraceOnMethodEnd(state, invokedObject, className, methodName, transformationId, isTraceLogLevel);

        // Same context lookup as begin, but unlike begin, a request context created by a service
        // endpoint is used here.
        final IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        final ICurrentTransactionContext context = btContext.getCurrentTransaction();
        final ICurrentRequestContext requestContext = btContext.getCurrentRequestContext();

        // With neither context, begin tracked nothing. End-time correlation may still propagate
        // with a null context, and a thrown exception is reported as an error without exit point
        // context.
        if (context == null && requestContext == null)
        {
            if (isTransactionCorrelationOnMethodEnd(transformationId))
            {
                if (txMonitor.isDownstreamTransactionDetectionDisabled())
                {
                    /** If correlation is disabled we shouldn't propagate the context */
                    if (!txMonitor.getExitCallMonitoringConfig().disableCorrelation(getExitPointType(), getExitPointName(), null))
                    {
                        propagateTransactionContext(invokedObject, className, methodName, paramValues, thrownException,
                                returnValue, null, transformationId);
                    }
                }
            }

            if (thrownException != null)
            {
                txMonitor.getErrorMonitor().reportError(ErrorObjectFactory.getErrorObject(thrownException, null));
            }

            logDebugContextAreNull(className, methodName, isDebugLogLevel);
            return;
        }

        // We don't have a transaction context, use the request context as the
        // store for current exit call
        IRequestDataStore exitCallTracker = context != null ? context : requestContext;

        // Null means begin created no exit call or removed it, for example when monitoring was
        // disabled or the host was invalid, so there is nothing to finish.
        currentExitCall = exitCallTracker.getCurrentExitCall();

        logDebugCurrentExitCall(isDebugLogLevel, currentExitCall);

        if (currentExitCall == null)
        {
            logger.debug("onMethodEndTracked exiting because currentExitCall is null");
            return;
        }

        // Database exits use the JDBC duration threshold and the SQL capture limit in the snapshot
        // rules.
        boolean isDBCall = EntryExitPointTypeUtils.isDatabaseType(getExitPointType());
        // Cleared only on the invalid-host return, so the finally block skips analytics for an
        // exit that was never identified.
        boolean collectDataForAnalytics = true;
        try
        {
            // End-time resolution mirrors begin, with state != null standing for first in chain,
            // because begin returns non-null only when it created the exit call.
            if (isHostResolverOnMethodEnd(currentExitCall))
            {
                if (currentExitCall.getComponentID() == null
                        && currentExitCall.getExitCallInfo() == null
                        && isFirstInChainOrNotCustomExitCall(currentExitCall, state != null)) {
                    boolean validHost = identifyBackend(currentExitCall, invokedObject, className, methodName, paramValues, thrownException, returnValue, exitCallTracker);
                    if (!validHost)
                    {
                        if (isTransactionCorrelationOnMethodEnd(transformationId))
                        {
                            setupCorrelation(context, currentExitCall, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId, btContext.isDoNotPropagate());
                        }
                        // On an invalid host at end, the snapshot service is asked to resume the
                        // transaction's snapshot before returning. The finally block still runs
                        // cleanup.
                        if (context != null)
                        {
                            txMonitor.getSnapshotService().resumeSnapshot(context);
                        }

                        logger.debug("onMethodEndTracked exiting because not validHost");
                        collectDataForAnalytics = false;
                        return;
                    }
                }

                if (currentExitCall instanceof ISocketInfoExitCall) {
                    netVizExitNotificationHandler.registerExitCall((ISocketInfoExitCall) currentExitCall);
                }
            }

            // End-time correlation does nothing if begin already propagated for this exit call.
            if (isTransactionCorrelationOnMethodEnd(transformationId))
            {
                setupCorrelation(context, currentExitCall, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId, btContext.isDoNotPropagate());
            }

            // When response decoration is enabled, subclasses may refine the backend using the
            // response; the default does nothing.
            if(txMonitor.isBackendResponseDecorationEnabled()) {
                reidentifyBackend(currentExitCall, invokedObject, className, methodName, paramValues,
                        thrownException, returnValue, exitCallTracker);
            }

            // See if it's the originating call
            if (currentExitCall.isOriginatingCall(state))
            {
                try
                {
                    // endExitCall runs before getElapsedTime is read, and every report below uses
                    // that elapsed value.
                    currentExitCall.endExitCall();

                    IErrorObject errorObject = null;
                    // timeTaken is in nanoseconds or milliseconds, as isTimeElapsedInNanos
                    // reports. Reporters and createSnapshotExitCall are given that flag.
                    int timeTaken = currentExitCall.getElapsedTime();

                    if (thrownException != null)
                    {
                        // create error object for error metric reporter and
                        // snapshot
                        errorObject = ErrorObjectFactory.getErrorObject(thrownException, currentExitCall.getExitPointContext());
                    }
                    // Interceptors that do not report metrics skip both metric reporting and
                    // snapshot population, but still collect stacks and notify below.
                    if (isMetricsReporter())
                    {
                        reportMetric(invokedObject, className, methodName, paramValues, thrownException, returnValue, context, requestContext,
                                currentExitCall, logLevel, errorObject, timeTaken);
                        populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue,
                                context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);
                    }

                    // Analytics stack collection and socket notification run for every originating
                    // end, whether or not the interceptor reports metrics.
                    btContext.getAnalyticsAutoDataCollector().collectStackTrace();
                    notifyExitCall(currentExitCall, context);

                    // When every exit call is to be saved, the store keeps a summary of this one,
                    // flagged as an error when the call threw.
                    if (txMonitor.isSaveAllExitCalls())
                    {
                        exitCallTracker.retainExitCallSummaryIfNotSaved(thrownException != null, context);
                    }
                } catch (Throwable e)
                {
                    // A failure while reporting is logged and never reaches the application call.
                    logErrorMethodEndThrowable(invokedObject, className, methodName, paramValues, thrownException,
                            returnValue, context, e);
                }
            }

        } finally
        {
            // Clear the current exit call once the originating call ends
            if(currentExitCall.isOriginatingCall(state))
            {
                if (isTraceLogLevel)
                {
                    logger.trace("onMethodEndTracked is clearing current exit call for " + exitCallTracker.toString());
                }
                // The EUM notification and analytics still read the exit call before the store is
                // cleared, and the span is ended last.
                EUMContext.notifyEUMContextOnExitCallEnd(context);
                addDataForAnalytics(invokedObject, className, paramValues, context, currentExitCall, collectDataForAnalytics);
                exitCallTracker.setCurrentExitCall(null);
                // Only the originating invocation opened a span, so only it ends one. endSpan
                // still checks whether OpenTelemetry is enabled.
                endSpan(currentExitCall);
            }
        }

        if (isTraceLogLevel)
        {
            logger.trace("onMethodEndTracked exiting normally");
        }
    }

    private void logErrorMethodEndThrowable(Object invokedObject, String className, String methodName,
                                            Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context,
                                            Throwable e) {
        logger.error("Error in onMethodEndTracked for exit call  " + MethodExecutionEnvironment.toString(invokedObject, className,
                methodName, paramValues, thrownException, returnValue) + " of the type " + getExitPointType()
                + ", Current TC :" + context, e);
    }

    private void logDebugCurrentExitCall(boolean isDebugLogLevel, CurrentExitCall currentExitCall) {
        if (isDebugLogLevel)
        {
            logger.debug("onMethodEndTracked found CurrentExitCall " + (currentExitCall != null ? currentExitCall.toString() : "null"));
        }
    }

    private void logDebugContextAreNull(String className, String methodName, boolean isDebugLogLevel) {
        if (isDebugLogLevel)
        {
            logger.debug("onMethodBeginTracked exiting because context and request context are null for class=" + className + " and method=" + methodName);
        }
    }

    private void logTraceOnMethodEnd(Object state, Object invokedObject, String className, String methodName,
                                     int transformationId, boolean isTraceLogLevel) {
        if (isTraceLogLevel)
        {
            logger.trace("onMethodEndTracked entered for invoked object "
                    + ((invokedObject != null) ? invokedObject.toString() : "null") + " state "
                    + ((state != null) ? state.toString() : "null") + " className " + className
                    + "method name " + methodName + " transformationId " + String.valueOf(transformationId));
        }
    }

    /**
     * Socket notification is skipped when no socket event manager was injected or it is disabled.
     */
    private void notifyExitCall(CurrentExitCall currentExitCall, ICurrentTransactionContextBase context) {
        if (socketEventManager != null && socketEventManager.isEnabled()) {
            socketEventManager.notifyExitCall(currentExitCall, context);
        }
    }

    protected void reidentifyBackend(CurrentExitCall currentExitCall, Object invokedObject, String className,
                                     String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
                                     IRequestDataStore exitCallTracker) {
        // Does nothing by default; subclasses may override.
    }

    /**
     * Adds the exit to the thread's analytics collector only when all of these hold: the
     * interceptor reports metrics, the exit is synchronous, the collector is enabled, the monitor
     * allows analytics for the transaction, and collectDataForAnalytics is true.
     */
    protected void addDataForAnalytics(Object invokedObject, String className, Object[] paramValues,
                                       ICurrentTransactionContext context, CurrentExitCall currentExitCall,
                                       boolean collectDataForAnalytics) {
        IAnalyticsCollector analyticsCollector = threadLocalManager.heavyDutyExtractOrCreateBTContext()
                .getAnalyticsCollector();
        if (isMetricsReporter()) {
            if (!isAsync() && analyticsCollector.isEnabled() && txMonitor.shouldReportToAnalytics(context)
                    && collectDataForAnalytics) {
                analyticsCollector.addExitCall(currentExitCall);
            }
        }
    }

    /**
     * Reports response time only for synchronous exits, then forwards the error object built in
     * onMethodEndTracked, which exists exactly when thrownException is non-null.
     */
    protected void reportMetric(Object invokedObject, String className, String methodName, Object[] paramValues,
                                Throwable thrownException, Object returnValue, ICurrentTransactionContext context,
                                ICurrentRequestContext requestContext, CurrentExitCall currentExitCall, ADLevel logLevel,
                                IErrorObject errorObject, int timeTaken) {
        if (ADLevel.TRACE.compareTo(logLevel) > 0)
        {
            logger.trace("TEXP : End Context > " + context + "< env > "
                    + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues,
                    thrownException, returnValue) + "<");
        }
        if (!isAsync())
        {
            reportTimeTaken(context, currentExitCall, requestContext, invokedObject, className, methodName, paramValues,
                    thrownException, returnValue, timeTaken, logLevel);
        }

        // error metric reporter
        if (thrownException != null)
            txMonitor.getErrorMonitor().reportError(errorObject);
    }

    /**
     * Nested async calls always qualify. DB calls qualify at or above the JDBC threshold or on
     * error: threshold 10 with 12 taken gives true. Non-DB calls qualify unless high volume and
     * below the save duration: high volume, threshold 50 and 20 taken gives false. A non-DB error
     * alone does not qualify.
     */
    protected boolean shouldTakeExitSnapshot(CurrentExitCall currentExitCall, int timeTaken, boolean isDBCall,
                                             Throwable thrownException)
    {

        if (currentExitCall.hasNestedAsyncCallsWhenSnapshotIsEnabled())
        {
            return true;
        }

        if (isDBCall && (timeTaken >= txMonitor.getSnapshotService().getAppropriateMinDurationForJDBCCallSample()
                || thrownException != null))
        {
            return true;
        } else if (!isDBCall && (!currentExitCall.isHighVolume()
                || timeTaken >= txMonitor.getSnapshotService().getMinDurationForExitCallSave()))
        {
            return true;
        } else
        {
            return false;
        }

    }

    /**
     * Nothing is created without a component id or once the store's exit call limit is reached. DB
     * calls past the SQL capture limit are dropped unless they have nested async calls. With an
     * active snapshot, DB calls in dev mode and calls that pass shouldTakeExitSnapshot get an
     * entry; without one, qualifying calls are kept for a later snapshot. The result, possibly
     * null, is then decorated.
     */
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName,
                                                Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context,
                                                ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker,
                                                CurrentExitCall currentExitCall, boolean isDBCall, int timeTaken, IErrorObject errorObject, ADLevel logLevel)
    {
        // Snapshot what the current exit call is
        SnapshotExitCall snapshotExitCall = null;
        // Both flags need a transaction context, so with only a request context the no-snapshot
        // rules below apply.
        boolean isSnapshotActive = (context != null && context.isSnapshotEnabled());
        boolean isDevMode = (context != null && context.isDevModeEnabled());

        if (currentExitCall.getComponentID() != null && !exitCallTracker.isExitCallLimitReached())
        {
            // we are skipping normal DB calls if the SQL capture limit has
            // been reached
            if (isDBCall && exitCallTracker.isSQLCaptureLimitReached() && !currentExitCall.hasNestedAsyncCallsWhenSnapshotIsEnabled())
            {
                logger.debugParams("DB calls over limit, dropping DB call for snapshot, CEC={}, time taken={}",
                        new Object[]{currentExitCall, timeTaken});
            } else if (isSnapshotActive)
            {

                // Dev mode takes every DB call regardless of duration.
                if ((isDBCall && isDevMode)
                        || shouldTakeExitSnapshot(currentExitCall, timeTaken, isDBCall, thrownException))
                {
                    logger.debugParams("Populating snapshot with exit call {}, time taken={}",
                            new Object[]{currentExitCall, timeTaken});

                    snapshotExitCall = createSnapshotExitCall(context, className, methodName, timeTaken, errorObject, currentExitCall, requestContext);
                    // Each created or saved entry increments the global counter, which the
                    // limit-reached log message below reports.
                    exitCallTracker.incrementGlobalExitCallCounter();
                } else
                {
                    // This exit call is not a dev mode or error call, nor
                    // slow enough for snapshot if we have a snapshot
                    // session, so will not report it.
                    logger.debugParams("Dropping exit call for snapshot, CEC={}, time taken={}, db_call={}",
                            new Object[]{currentExitCall, timeTaken, isDBCall});
                }
            } else
            {
                // No snapshot, save it anyway for later.
                if (isDBCall && (thrownException != null
                        || timeTaken >= txMonitor.getSnapshotService().getAppropriateMinDurationForJDBCCallSample()
                        || currentExitCall.hasNestedAsyncCallsWhenSnapshotIsEnabled()))
                {
                    // Without an active snapshot, a DB entry is built now only on error, at or
                    // above the JDBC threshold, or when there are nested async calls.
                    snapshotExitCall = createSnapshotExitCall(context, className, methodName, timeTaken, errorObject, currentExitCall, requestContext);
                    exitCallTracker.incrementGlobalExitCallCounter();
                } else if (!isDBCall && (thrownException != null
                        || EntryExitPointTypeUtils.isAsyncMessaging(getExitPointType())
                        || timeTaken >= txMonitor.getSnapshotService().getMinDurationForExitCallSave()
                        || currentExitCall.hasNestedAsyncCallsWhenSnapshotIsEnabled()))
                {
                    // For non-DB calls that erred, are async messaging, are slow or have nested
                    // async calls, the store supplies the entry and saves the exit call with its
                    // error object for a future snapshot. Async messaging qualifies regardless of
                    // duration.
                    snapshotExitCall = exitCallTracker.getSnapshotExitCall(true);
                    // Save the current exit call so we can add it to a future
                    // snapshot
                    exitCallTracker.saveCurrentExitCall(errorObject);
                    exitCallTracker.incrementGlobalExitCallCounter();
                } else if (!isDBCall && context == null && requestContext != null && !currentExitCall.isHighVolume())
                {

                    // Save the current exit call so we can add it to a future
                    // snapshot
                    exitCallTracker.saveCurrentExitCall(errorObject);
                    // Outside a transaction but inside a request, non-DB calls that are not high
                    // volume are saved for later, but no entry is returned for them.
                    exitCallTracker.incrementGlobalExitCallCounter();
                }
            }
        } else
        {
            if (currentExitCall.getComponentID() == null)
            {
                logger.debugParams("The component ID of CEC is null, no snapshot exit call at class {} method {} is created, CEC: {}",
                        new Object[]{className, methodName, currentExitCall});
            } else if (exitCallTracker.isExitCallLimitReached() && logger.isDebugEnabled())
            {
                logger.debugParams("Exit call limit {} is reached (currently {}) , no snapshot exit calll created",
                        new Object[]{txMonitor.getSnapshotService().getMaxExitCalls(),
                        exitCallTracker.getGlobalExitCallCounter()});
            }
        }
        // Decoration runs even when no entry was created, because a null entry during an active
        // snapshot still needs the snapshot resumed.
        snapshotExitCall = decorateSnapshotExitCall(snapshotExitCall, currentExitCall, invokedObject, className,
                methodName, paramValues, thrownException, returnValue, context, exitCallTracker, isSnapshotActive,
                isDBCall, logLevel);
        return snapshotExitCall;
    }

    /**
     * For a non-null entry it adds socket stats, adds heap allocations when the heap counter is
     * enabled, adds subclass details while under the POJO data limit, records DB queries and
     * reports to an active snapshot. For a null entry it only resumes an active snapshot.
     */
    protected SnapshotExitCall decorateSnapshotExitCall(SnapshotExitCall snapshotExitCall,
                                                        CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName,
                                                        Object[] paramValues, Throwable thrownException, Object returnValue,
                                                        ICurrentTransactionContext context, IRequestDataStore exitCallTracker, boolean isSnapshotActive,
                                                        boolean isDBCall, ADLevel logLevel) {
        if (snapshotExitCall != null)
        {

            addNetworkStatsToSnapshotExitCall(snapshotExitCall, currentExitCall);
            if (AHeapCounter.currentHeapCounter.isEnabled()) {
                addHeapAllocationsToSnapshotExitCall(snapshotExitCall, currentExitCall);
            }

            // Allow implementations to write custom data to the snapshot exit
            // call
            if (!exitCallTracker.isPojoDataGathererLimitReached())
            {
                addBackendCallDetailsForSnapshot(currentExitCall, invokedObject, className, methodName, paramValues,
                        thrownException, returnValue, snapshotExitCall);
            }

            // DB entries join the store's query list whether or not a snapshot is active.
            if (isDBCall)
            {
                exitCallTracker.addQuery(snapshotExitCall);
            }

            if (isSnapshotActive)
            {
                reportExitCallForSnapshot(context, invokedObject, className, methodName, paramValues, thrownException,
                        returnValue, snapshotExitCall, currentExitCall, logLevel);
            }
        } else
        {
            if (isSnapshotActive)
            {
                txMonitor.getSnapshotService().resumeSnapshot(context);
            }
        }
        return snapshotExitCall;
    }

    private boolean isJDBCResultSet(Object returnValue) {
        return EntryExitPointTypeUtilsHelper.isResultSet(returnValue);
    }

    /**
     * Hands the entry to the snapshot service as the end sample and logs at debug. When the return
     * value is a JDBC result set, it passes that result set and the entry to ResultSetTracker.
     */
    private void reportExitCallForSnapshot(ICurrentTransactionContext context, Object invokedObject, String className,
                                           String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
                                           SnapshotExitCall snapshotExitCall, CurrentExitCall currentExitCall, ADLevel logLevel) {
        txMonitor.getSnapshotService().collectSampleForExitCallEnd(context, snapshotExitCall, getExitPointType(), currentExitCall);

        if (ADLevel.DEBUG.compareTo(logLevel) >= 0)
        {
            logger.debug("Snapshot reported for " + MethodExecutionEnvironment.toString(invokedObject, className,
                    methodName, paramValues, thrownException, returnValue) + ": timetaken :"
                    + snapshotExitCall.getTimeTakenInMillis() + ": type :" + getExitPointType());
        }

        if (isJDBCResultSet(returnValue))
        {
            ResultSetTracker.trackResultSetWithSECPartOfCGCorrespondingToStmt(returnValue, snapshotExitCall);
        }
    }

    /**
     * Builds a fresh entry: one error with its summary when an error object exists,
     * className.methodName as the calling method, the sequence id, timing, target component, type,
     * exit point name, custom id, a Start Time property and any nested async calls.
     */
    private SnapshotExitCall createSnapshotExitCall(ICurrentTransactionContext context, String className,
                                                    String methodName, int timeTaken, IErrorObject errorObject, CurrentExitCall currentExitCall,
                                                    ICurrentRequestContext requestContext)
    {
        boolean isElapsedTimeInNanos = currentExitCall.isTimeElapsedInNanos();

        //Create the snapshot exit call
        SnapshotExitCall snapshotExitCall = new SnapshotExitCall();
        if (errorObject != null)
        {
            snapshotExitCall.setErrorCount(1);
            snapshotExitCall.setErrorDetails(getErrorMessage(errorObject));
        }
        snapshotExitCall.setCallingMethod(className + "." + methodName);

        // Now we need a sequence ID that represents where we are in the call
        // stack.  It should be the parent sequence plus the local counter.
        // That way it shouldn't repeat in separate branches of the
        // hierarchy.  As long as the local part counts up, we're likely ok.
        int exitCallCount = currentExitCall.getExitCallCounter();
        // The sequence string is followed by '|' and this exit's counter: "1|4" with counter 2
        // gives "1|4|2". With no transaction or no string it is just "2".
        String seqString = context != null ? context.getCorrelatedSequenceString() : null;

        if (seqString != null)
            snapshotExitCall.setSnapshotSequenceCounter(seqString + '|' + exitCallCount);
        else
            snapshotExitCall.setSnapshotSequenceCounter(String.valueOf(exitCallCount));

        // Timing is set only for response-time reporters. A nanosecond timing fills both fields,
        // so 2,000,000 ns also gives 2 ms; a millisecond timing fills millis only. A non-reporting
        // async exit gets -1 millis, and a non-reporting sync exit leaves timing unset.
        if (isResponseTimeAndErrorReporter())
        {
            if (isElapsedTimeInNanos)
            {
                snapshotExitCall.setTimeTakenInNanos(timeTaken);
                snapshotExitCall.setTimeTakenInMillis((int) ClockUtilsHelper.convertNanoSecstoMilliSecs(timeTaken));
            } else
            {
                snapshotExitCall.setTimeTakenInMillis(timeTaken);
            }

        } else if (isAsync())
        {
            snapshotExitCall.setTimeTakenInMillis(-1);
        }


        snapshotExitCall.setToComponentId(currentExitCall.getComponentIDForSnapshotExitCall());
        snapshotExitCall.setType(getExitPointType());
        snapshotExitCall.setExitPointName(getExitPointName());
        snapshotExitCall.setCustomExitPointId(getCustomExitPointId(currentExitCall));
        // The start time is stored as a string property holding the exit call's start in
        // milliseconds.
        NameValuePair nameValuePair = new NameValuePair("Start Time", Long.toString(currentExitCall.getStartTimeInMillis()));
        snapshotExitCall.addProperties(nameValuePair);

        snapshotExitCall.setNestedAsyncCalls(currentExitCall.getNestedAsyncCallsWhenSnapshotIsEnabled());

        logger.debugParams("Created SnapshotExitCall [{}]", new Object[]{snapshotExitCall});

        return snapshotExitCall;
    }

    /**
     * Overridable. The default uses the error's event summary as the snapshot error details.
     */
    protected String getErrorMessage(IErrorObject errorObject)
    {
        return errorObject.getEventSummary();
    }


    public abstract int getInterceptorId();

    @Override
    public abstract String getName();

    public abstract String getDescription();

    /**
     * If the type is disabled in the exit point delegate, the result is true. If config disables
     * monitoring, the result is true without an active snapshot; with one, it follows
     * disableSnapshots, so a snapshotting transaction can still track the exit. Otherwise it is
     * false.
     */
    protected boolean disableMonitoring(ICurrentTransactionContext context)
    {
        if (txMonitor.getExitCallMonitoringConfig().isDisabledInExitPointDelegate(getExitPointType()))
        {
            return true;
        } else if (txMonitor.getExitCallMonitoringConfig().disableMonitoring(getExitPointType(), getExitPointName()))
        {
            // Without a transaction context there is no snapshot either
            if (context == null || !context.isSnapshotEnabled())
            {
                if (logger.isTraceEnabled()) {
                    logger.trace("Exit call monitoring disabled for [" + getExitPointType() + "]");
                }
                return true;
            } else
            {
                if (txMonitor.getExitCallMonitoringConfig().disableSnapshots(getExitPointType(), getExitPointName()))
                {
                    return true;
                } else
                {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * The subclass's resolver writes host info into the exit call, then a component id is resolved
     * from it.
     */
    public boolean identifyBackend(CurrentExitCall currentExitCall, Object invokedObject,
                                   String className, String methodName, Object[] paramValues, Throwable thrownException,
                                   Object returnValue, IRequestDataStore exitCallTracker)
    {
        IFastBackendResolver backendResolver = getBackendResolver(invokedObject, className, methodName, paramValues,
                thrownException, returnValue, exitCallTracker, currentExitCall);

        // Without a resolver, or before the resolver is initialized, the exit stays unidentified
        // and the callers stop tracking it.
        if (backendResolver == null)
        {
            return false;
        }

        if (!backendResolver.isInitialized())
        {
            return false;
        }

        backendResolver.identifyBackendHost(invokedObject, className, methodName, paramValues,
                thrownException, returnValue, exitCallTracker, currentExitCall);

        // Overflow backends disable propagation and use the registered overflow backend, if any
        if (currentExitCall.getExitCallInfo() != null
                && currentExitCall.getExitCallInfo().isOverflowBackend())
        {
            currentExitCall.setDisablePropogation(true);
            if (currentExitCall.getExitCallInfo().isOverflowBackendRegistered())
            {
                currentExitCall.setBackendCallID(currentExitCall.getExitCallInfo().getOverflowBackend());
            } else
            {
                // An unregistered overflow backend returns false before component resolution, so
                // no component id is set.
                return false;
            }
        }

        // The result depends only on host info after resolution, not on whether a component id was
        // found.
        ComponentResolver.resolveComponentID(currentExitCall);
        return currentExitCall.hasHostInfo();
    }

    protected long getCustomExitPointId(CurrentExitCall exitCall)
    {
        //Default implementation.  Note this is a 'long' value and will only have a value if the subclass explicitly set it.
        return NO_CUSTOM_EXIT_POINT;
    }

    /**
     * With the default id of -1 this is false, so metrics take the standard, non-custom reporting
     * paths.
     */
    private boolean hasCustomExitPoint(CurrentExitCall exitCall)
    {
        // -1 used internally to flag possible uninitialized / un-used state.  Value is otherwise arbitrary.
        return getCustomExitPointId(exitCall) != NO_CUSTOM_EXIT_POINT;
    }

    /**
     * Metric reporting helper methods:
     */
    private DeferredExitCallMetric createDeferredExitPointMetric(CurrentExitCall exitCall, Throwable thrownException, int timeTaken, String componentId, ExitCallInfo exitCallInfo)
    {
        // Captures the values reportTimeTaken needs: type, name, custom id, component, exit info,
        // error flag and time, so reporting can happen after this call returns.
        DeferredExitCallMetric metric = new DeferredExitCallMetric();
        metric.exitPointType = this.getExitPointType();
        metric.customExitPointId = this.getCustomExitPointId(exitCall);
        metric.exitPointName = this.getExitPointName();
        metric.hasCustomExitPoint = this.hasCustomExitPoint(exitCall);
        metric.componentId = componentId;
        metric.exitCallInfo = exitCallInfo;
        metric.isError = thrownException != null;
        metric.timeTaken = timeTaken;
        boolean isExitPointDisabledInConfig = this.txMonitor.getExitCallMonitoringConfig().disableMonitoring(this.getExitPointType(), this.getExitPointName());
        // As in reportTimeTaken, response-time and error metrics are turned off when config
        // disables the exit.
        metric.toReportARTAndErrorMetric = isExitPointDisabledInConfig ? false : this.isResponseTimeAndErrorReporter();
        return metric;
    }

    /**
     * Sends the exit's timing to the BT performance holder, the component reporter and, where they
     * apply, the backend and cross-application reporters.
     */
    protected void reportTimeTaken(ICurrentTransactionContext context, CurrentExitCall exitCall, ICurrentRequestContext requestContext,
                                   Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int timeTaken, ADLevel logLevel)
    {
        // On the request-only path, a deferred metric is attached only while the request context's
        // counter allows it. The method returns either way, so nothing is reported immediately.
        if (context == null && requestContext != null)
        {
            // If the exit call happens outside a BT we can't resolve its component id here
            // so we defer this metric reporting until the initial transaction that started
            // in this request context starts
            if (exitCall != null && requestContext.incrementDeferredExitCallCounterIfPossible()) {
                exitCall.setDeferredExitCallMetric(createDeferredExitPointMetric(exitCall, thrownException, timeTaken, exitCall.getComponentID(), exitCall.getExitCallInfo()));
            }
            return;
        }
        try
        {

            // From here a transaction context is used, and without a business transaction nothing
            // is reported.
            String componentId = exitCall.getComponentID();
            List<ComponentLink> callerChain = context.getCallerComponentList();
            AgentBusinessTransaction bt = context.getTransaction();
            if (bt != null)
            {

                boolean isExitPointDisabledInConfig = txMonitor.getExitCallMonitoringConfig().disableMonitoring(this.getExitPointType(), this.getExitPointName()) ;

                // Disabled exits still reach the reporters below, but with the response-time and
                // error flag false.
                boolean toReportARTAndErrorMetric = isExitPointDisabledInConfig ? false : isResponseTimeAndErrorReporter() ;

                long heapAllocations = exitCall.getHeapAllocationsInExit();
                if (componentId != null)
                {

                    // The aggregated custom path is taken only when the type is CUSTOM or
                    // CUSTOM_ASYNC and the exit has a custom exit point id. Every other exit goes
                    // to the performance holder, the component reporter and, with a backend call
                    // id, the backend reporter.
                    if(getExitPointType() != TransactionExitPointType.CUSTOM && getExitPointType() != TransactionExitPointType.CUSTOM_ASYNC || !this.hasCustomExitPoint(exitCall)) {
                        bt.getPerformanceDataHolder().reportRegisteredExitCallData(context, componentId, getExitPointType(),
                                getExitPointName(), callerChain, toReportARTAndErrorMetric, timeTaken, thrownException != null,
                                exitCall.isTimeElapsedInNanos(), exitCall, exitCall.getExitComponent(), heapAllocations);
                        txMonitor.getComponentMetricReporter().reportRegisteredExitCallData(context, callerChain, componentId,
                                getExitPointType(), getExitPointName(), toReportARTAndErrorMetric, timeTaken,
                                thrownException != null, exitCall.isTimeElapsedInNanos(), exitCall, exitCall.getExitComponent(),
                                heapAllocations);

                        if (exitCall.getBackendCallID() != null)
                        {
                            txMonitor.getBackendMetricReporter().reportExitCallData(getExitPointType(), getExitPointName()
                                    , timeTaken, thrownException != null);
                        }
                    }
                    else
                    {
                        // One of the OOTB custom exit point types; these are aggregated together.
                        bt.getPerformanceDataHolder().reportOOTBCustomRegisteredExitCallData(context, componentId,
                                getExitPointType(), callerChain, getExitPointName(), toReportARTAndErrorMetric, timeTaken,
                                thrownException != null, exitCall.isTimeElapsedInNanos(), exitCall, exitCall.getExitComponent(),
                                heapAllocations);
                        txMonitor.getComponentMetricReporter().reportOOTBCustomRegisteredExitCallData(context, componentId,
                                getExitPointType(), callerChain, getExitPointName(), toReportARTAndErrorMetric, timeTaken,
                                thrownException != null, exitCall.isTimeElapsedInNanos(), exitCall, exitCall.getExitComponent());

                    }
                    // Per-thread allocation counts are recorded at exit end only in SLOW
                    // heap-counter mode, when the exit allocated something, and when both the
                    // controller and the tracer exist.
                    if (heapAllocations > 0 && AHeapCounter.currentHeapCounter.getCurrentMode() == AHeapCounter.Mode.SLOW) {
                        final IHeapCountController heapCountController = TransactionMonitoringService.getHeapCountController();
                        if (heapCountController != null) {
                            final IHeapAllocationTracer heapAllocationTracer = heapCountController.getHeapAllocationTracer();
                            if (heapAllocationTracer != null) {
                                heapAllocationTracer
                                        .setAllAllocationCountsAtExitEnd(context, exitCall, AHeapCounter.currentHeapCounter.getAllAllocationCountsForCurrentThread());
                            }

                        }
                    }

                    AExitComponent exitComponent = exitCall.getExitComponent();
                    // Exits to a foreign component also report cross-application metrics.
                    if (ExitComponentHelper.isForeignComponent(exitComponent))
                    {
                        txMonitor.getCrossAppMetricReporter().reportRegisteredExitCallData(getExitPointType(), getExitPointName(), toReportARTAndErrorMetric,
                                timeTaken, thrownException != null, exitCall.isTimeElapsedInNanos(), exitComponent);
                    }
                } else
                {
                    // Without a component id, unregistered reporting uses exit call info read from
                    // the transaction's current exit call. With neither, nothing is reported.
                    ExitCallInfo exitCallInfo = context.getCurrentExitCall().getExitCallInfo();
                    if (exitCallInfo != null)
                    {
                        if(getExitPointType() != TransactionExitPointType.CUSTOM && getExitPointType() != TransactionExitPointType.CUSTOM_ASYNC || !this.hasCustomExitPoint(exitCall)) {
                            bt.getPerformanceDataHolder().reportUnregisteredExitCallData(context, exitCallInfo,
                                    getExitPointType(), getExitPointName(), callerChain, toReportARTAndErrorMetric, timeTaken,
                                    thrownException != null, exitCall.isTimeElapsedInNanos(), exitCall,
                                    exitCall.getExitComponent(), exitCall.getHeapAllocationsInExit());
                        }
                        else
                        {
                            // One of the OOTB custom exit point types; these are aggregated together.
                            bt.getPerformanceDataHolder().reportOOTBCustomUnregisteredExitCallData(context, exitCallInfo, getExitPointType(),
                                    callerChain, getExitPointName(), toReportARTAndErrorMetric, timeTaken, thrownException != null,
                                    exitCall.isTimeElapsedInNanos(), exitCall, exitCall.getExitComponent(), exitCall.getHeapAllocationsInExit());
                        }
                    }
                }
                if (ADLevel.DEBUG.compareTo(logLevel) > 0)
                {
                    logger.debug("Reported Exit Point Metrics for bt : " + bt + ", toReportARTAndErrorMetric :"
                            + toReportARTAndErrorMetric);
                }
            }
        } catch (Throwable e)
        {
            // Reporting failures are logged at warn and never propagate to the intercepted call.
            logger.warn("Error in reporting exit point metrics for bt "
                    + MethodExecutionEnvironment.toString(requestContext, className, methodName, paramValues,
                    thrownException, returnValue) + " of exit point type " + getExitPointType()
                    + ", context :" + context, e);
        }
    }

    /**
     * Method return true if BT's art metric counters needs to be reported.
     * CallBack for the derived classes to disable the art metrics<br>
     * For example: AsyncTransactions at an backend<br>
     * By default delegates to isMetricsReporter()
     *
     * @return
     */
    protected boolean isResponseTimeAndErrorReporter()
    {
        return isMetricsReporter();
    }

    /**
     * Method to callback derived class to confirm if exit point is async or
     * not.
     */
    protected boolean isAsync()
    {
        // Async exits skip response-time reporting and analytics, get -1 millis in snapshots, and
        // pop their span instead of ending it.
        return false;
    }

    /**
     * Default false, so the backend is resolved only at begin unless a subclass opts into end-time
     * resolution.
     */
    protected boolean isHostResolverOnMethodEnd(CurrentExitCall currentExitCall)
    {
        return false;
    }


    /**
     * Runs only when the find-entry-points toggle is on and config does not disable this exit. Any
     * failure is logged at debug.
     */
    protected void logRequestStackIfEnabled()
    {
        try
        {
            if (txMonitor.getTogglePropertyHandler().isPropertyEnabled("find-entry-points")
                    && !txMonitor.getExitCallMonitoringConfig().disableMonitoring(getExitPointType(), getExitPointName()))
            {
                walkStackTrace();
            }
        } catch(Throwable e)
        {
            logger.debug("Beanstalk error ",e);
        }
    }

    protected void walkStackTrace()
    {
        BeanstalkWalker.walk();
    }

    /**
     * Whether this interceptor reports metrics. Interceptors that are used internally return false
     * to prevent duplicate reporting of metrics for nested exit points.
     */
    protected abstract boolean isMetricsReporter();

    /**
     * See if this class can resolve the host.
     *
     * @return
     */
    protected abstract boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall);

    /**
     * Return a backend resolver for ease of encapsulation.
     */
    protected abstract IFastBackendResolver getBackendResolver(Object invokedObject,
                                                               String className, String methodName, Object[] paramValues, Throwable thrownException,
                                                               Object returnValue, IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall);

    /**
     * These two hooks decide, for each transformation, whether correlation runs before or after
     * the intercepted call. Begin and end each consult only their own hook.
     */
    protected abstract boolean isTransactionCorrelationOnMethodBegin(int transformationId);

    protected abstract boolean isTransactionCorrelationOnMethodEnd(int transformationId);

    /**
     * Writes transaction correlation into the outgoing call. context is null when the exit runs
     * outside a transaction.
     */
    protected abstract void propagateTransactionContext(Object invokedObject, String className, String methodName,
                                                        Object[] paramValues, Throwable thrownException, Object returnValue,
                                                        ICurrentTransactionContext context, int transformationId);

    /**
     * Called only when trace propagation is enabled and the transaction carries a trace context.
     */
    protected abstract void propagateTraceContext(Object invokedObject, Object[] paramValues,
                                                  Throwable thrownException, Object returnValue, TraceContext traceContext);


    /**
     * Check to see if parameters need decorating for advanced stuff.  (ex: method params)
     */
    protected abstract void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject,
                                                             String className, String methodName, Object[] paramValues, Throwable thrownException,
                                                             Object returnValue, SnapshotExitCall snapshotExitCall);

    /**
     * Most decisions use this type: config lookups, snapshot type, metric keys, and whether the
     * exit counts as a DB or messaging call.
     */
    protected abstract TransactionExitPointType getExitPointType();

    /**
     * Defaults to the name of the exit point type.
     */
    protected String getExitPointName()
    {
        TransactionExitPointType exitPointType = this.getExitPointType();
        return EnumHelper.getName(exitPointType, exitPointType);

    }

    public int getPriority()
    {
        return 6000;
    }


    /**
     * Adds socket properties only when the exit did at least one read or write, and then only the
     * counters that are above zero. For example, 3 reads of 1200 bytes and no writes add the read
     * count and read bytes, plus read time if positive.
     */
    private void addNetworkStatsToSnapshotExitCall(SnapshotExitCall snapshotExitCall, CurrentExitCall currentExitCall) {
        if (snapshotExitCall != null && currentExitCall != null && (currentExitCall.getNumSocketReads() > 0 || currentExitCall.getNumSocketWrites() > 0L)) {
            final String SOCKET_NUM_READS = "Number of socket reads";
            final String SOCKET_NUM_WRITES = "Number of socket writes";
            final String SOCKET_NUM_READ_BYTES = "Number of bytes read from socket";
            final String SOCKET_NUM_WRITTEN_BYTES = "Number of bytes written to socket";
            final String SOCKET_READ_TIME = "Socket read time";
            final String SOCKET_WRITE_TIME = "Socket write time";

            // Create name-value pairs and add them as 'Properties'
            List<NameValuePair> listOfSocketProps = new ArrayList<NameValuePair>(6);

            if (currentExitCall.getNumSocketReads() > 0) {
                listOfSocketProps.add(new NameValuePair(SOCKET_NUM_READS, Long.toString(currentExitCall.getNumSocketReads())));
            }
            if (currentExitCall.getSocketReadBytes() > 0) {
                listOfSocketProps.add(new NameValuePair(SOCKET_NUM_READ_BYTES, Long.toString(currentExitCall.getSocketReadBytes())));
            }
            if (currentExitCall.getSocketReadTime() > 0) {
                listOfSocketProps.add(new NameValuePair(SOCKET_READ_TIME, Long.toString(currentExitCall.getSocketReadTime())));
            }
            if (currentExitCall.getNumSocketWrites() > 0) {
                listOfSocketProps.add(new NameValuePair(SOCKET_NUM_WRITES, Long.toString(currentExitCall.getNumSocketWrites())));
            }
            if (currentExitCall.getSocketWriteBytes() > 0) {
                listOfSocketProps.add(new NameValuePair(SOCKET_NUM_WRITTEN_BYTES, Long.toString(currentExitCall.getSocketWriteBytes())));
            }
            if (currentExitCall.getSocketWriteTime() > 0) {
                listOfSocketProps.add(new NameValuePair(SOCKET_WRITE_TIME, Long.toString(currentExitCall.getSocketWriteTime())));
            }

            snapshotExitCall.addProperties(listOfSocketProps);
        }
    }

    /**
     * Adds the allocation count as a property only when it is positive.
     */
    private void addHeapAllocationsToSnapshotExitCall(SnapshotExitCall snapshotExitCall, CurrentExitCall currentExitCall) {
        if (snapshotExitCall != null && currentExitCall != null) {
            long heapAllocations = currentExitCall.getHeapAllocationsInExit();
            if (heapAllocations > 0) {
                final String HEAP_ALLOCATIONS = "Number of Heap Allocations";
                snapshotExitCall.addProperties(new NameValuePair(HEAP_ALLOCATIONS, Long.toString(heapAllocations)));
            }
        }
    }
}
