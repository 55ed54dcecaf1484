/*
 * Turns each instrumented outbound call (exit point) into exit-call tracking, response-time
 * metrics, snapshot samples, correlation data and, where enabled, OpenTelemetry spans.
 * onMethodBeginTracked reads the current transaction or request context from the transaction
 * monitor. If no CurrentExitCall is tracked yet, it creates one and stores it there, may resolve
 * the backend and propagate correlation, and starts a span for the first call in the chain.
 * onMethodEndTracked acts only for the interceptor that created the tracked call: it stops timing,
 * may resolve the backend late, reports metrics through the static reportTimeTaken overloads and
 * records snapshot or query data. In a finally block it then clears the tracked call, ends the
 * span and feeds analytics. Subclasses supply the exit point type, backend resolver, propagation
 * and snapshot details through the abstract and overridable hooks.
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
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.BasicCallGraphGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.messagetypes.AsyncMessagingType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot.ATrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot.InterceptorExceptionLogging;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.TransactionConfigChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IHeapAllocationTracer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IHeapCountController;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ITransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBTDiscoveryOperationsHandler;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.transactionmonitor.EntryExitPointTypeUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Abstract base class for exit point interceptors.
 * This base class tracks the current exit call between method begin and method end, and reports
 * exit call metrics, snapshot data, correlation and OpenTelemetry spans.
 * Subclasses implement the abstract methods where the handling differs per exit point type.
 */
public abstract class ATransactionExitPointInterceptor extends ATrackedMethodInterceptor implements ITransactionExitPointInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ATransactionExitPointInterceptor");
    /**
     * Logger levels are cached once at construction. onMethodBeginTracked and onMethodEndTracked
     * shadow them with locals read on each call. Helpers such as identifyBackend, debugIfNotJDBC,
     * disableMonitoring and reportExitCallForSnapshot use these cached values, so a later level
     * change does not reach them.
     */
    private boolean isDebug = logger.isDebugEnabled();
    private boolean isTrace = logger.isTraceEnabled();
    /**
     * A single call-graph generator shared by every instance and handed to transient stack trace
     * reporting on method begin.
     */
    private static final BasicCallGraphGenerator basicCallGraphGenerator = new BasicCallGraphGenerator();

    /**
     * Supplies the current transaction and request contexts, the exit call monitoring
     * configuration and the snapshot, error and metric services used on both hooks.
     */
    private final TransactionMonitor transactionMonitor;

    /**
     * Null when no injector exists; setupCorrelation checks for null before propagating a trace
     * context.
     */
    private final TraceContextConfiguration traceContextConfiguration;

    /**
     * May be null when the lifecycle manager has no transient event manager; it is passed as is to
     * transient stack trace reporting.
     */
    private final TransientBTDiscoveryOperationsHandler transientHandler;

    /**
     * Null when no injector exists; network exit registration and notification are then skipped.
     */
    private final SocketEventManager socketEventManager;

    /**
     * Never null after either constructor, because both fall back to the no-op SDK when the
     * injector is missing.
     */
    protected final OtelSdk otelSdk;

    /**
     * Null without an injector, which makes isOpentelemetryTracingEnabled return false.
     */
    private final AppdOpenTelemetryConfiguration otelConfiguration;

    // used to indicate when no custom exit point id is used
    protected static final long NO_CUSTOM_EXIT_POINT = -1;

    /**
     * Pulls every collaborator from global lifecycle state. When no injector is available, the
     * injector-derived fields stay null and the SDK becomes the no-op instance, so later code
     * null-checks these fields before use.
     */
    public ATransactionExitPointInterceptor() {
        transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
        if (LifeCycleManager.getAgentTransientEventManager() != null) {
            transientHandler = LifeCycleManager.getAgentTransientEventManager().getTransientBTDiscoveryOperationsHandler();
        } else {
            transientHandler = null;
        }
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            socketEventManager = dagger.socketEventManager();
            traceContextConfiguration = dagger.getTraceContextConfiguration();
            otelSdk = dagger.getOpenTelemetryModule().getOtelSdk();
            otelConfiguration = dagger.getAppdOpenTelemetryConfiguration();
        } else {
            socketEventManager = null;
            traceContextConfiguration = null;
            otelSdk = NoopOtelSDK.INSTANCE;
            otelConfiguration = null;
        }
    }

    /**
     * Takes the monitor, transient handler, socket manager and trace configuration from the
     * argument object. It still reads the OpenTelemetry SDK and configuration from the global
     * injector, with the same no-op fallback as the default constructor.
     */
    public ATransactionExitPointInterceptor(AFTEPConstructorArgs constructorArgs) {
        transactionMonitor = constructorArgs.getTransactionMonitor();
        transientHandler = constructorArgs.getTransientBTOpHandler();
        socketEventManager = constructorArgs.getSocketEventManager();
        traceContextConfiguration = constructorArgs.getTraceContextConfiguration();
        ServiceComponent serviceComponent = LifeCycleManager.getInjector();
        if (serviceComponent != null) {
            otelSdk = serviceComponent.getOpenTelemetryModule().getOtelSdk();
            otelConfiguration = serviceComponent.getAppdOpenTelemetryConfiguration();
        } else {
            otelSdk = NoopOtelSDK.INSTANCE;
            otelConfiguration = null;
        }
    }

    /**
     * Opentelemetry is enabled if:
     * - OpenTelemetry tracing is enabled in the configuration
     * - the interceptor supports OpenTelemetry for its framework
     */
    public boolean isOpenTelemetryEnabled() {
        // Because framework support defaults to false, createOutgoingSpan and endSpan do nothing
        // unless a subclass overrides isOpenTelemetrySupportedForFramework, whatever the
        // configuration says.
        return isOpentelemetryTracingEnabled() && isOpenTelemetrySupportedForFramework();
    }

    /**
     * @return {@code true} if OpenTelemetry tracing is enabled in the configuration, {@code false} otherwise
     */
    protected boolean isOpentelemetryTracingEnabled() {
        // A missing configuration counts as tracing disabled.
        return otelConfiguration != null && otelConfiguration.isTracingEnabled();
    }

    /**
     * @return {@code false} by default; subclasses that support OpenTelemetry for their framework return {@code true}.
     */
    public boolean isOpenTelemetrySupportedForFramework() {
        return false;
    }


    /**
     * Called before an instrumented method runs. Creates a CurrentExitCall if none is being tracked yet,
     * optionally resolves the backend, collects the snapshot sample for the exit call begin,
     * sets up correlation and starts an outgoing span for the first call in the chain.
     * <p/>
     * The tracking continues into {@link ATransactionExitPointInterceptor#onMethodEndTracked(MethodExecutionEnvironment)}.
     */
    public void onMethodBeginTracked(MethodExecutionEnvironment env) {
        // Re-read on every call, so level changes after construction take effect in this method.
        boolean isDebug = logger.isDebugEnabled();
        boolean isTrace = logger.isTraceEnabled();

        // for debugging purpose
        if (isTrace) {
            logger.trace("onMethodBeginTracked entered for MethodExecutionEnvironment " + (env != null ? env.toString() : "null"));
        }

        ICurrentTransactionContext txContext = transactionMonitor.getCurrentTransaction();
        // The inherited context field is overwritten with this thread's transaction (possibly
        // null). onMethodEndTracked later hands the same field to the socket event manager.
        context = txContext;  // Zap the protected var
        ICurrentRequestContext requestContext = transactionMonitor.getCurrentRequestContext();

        // transient stack trace:
        if (!transactionMonitor.getBTContext().isInsideTransientBT()) {
            UninstrumentedCodeUtils.reportTransientStackTraceIfEnabled(
                    txContext == null && requestContext == null,
                    transientHandler,
                    basicCallGraphGenerator, getExitPointName(), getExitPointType());
        }

        // No transaction and no request context (or one created by a service endpoint):
        // only propagate the transaction context if downstream detection is disabled and correlation is allowed.
        if (txContext == null && (requestContext == null || (requestContext.isCreatedByServiceEndpoint()))) {
            // txContext is null here, so propagateTransactionContext receives null and the
            // subclass must cope with a missing transaction. Correlation is checked with a null
            // exit call because nothing is tracked in this path.
            if (isTransactionCorrelator() && transactionMonitor.isDownstreamTransactionDetectionDisabled() &&
                    !transactionMonitor.getExitCallMonitoringConfig().disableCorrelation(getExitPointType(), getExitPointName(), null)) {
                propagateTransactionContext(env, null);
            }
            // Runs whether or not propagation happened, and the method then returns without
            // creating or tracking an exit call.
            logRequestStackIfEnabled();

            return;
        }

        // txContext may still be null here when only a request context exists that was not created
        // by a service endpoint.
        if (disableMonitoring(txContext)) {
            return;
        }

        // The earlier return guarantees that at least one context is non-null at this point. Exit
        // calls are tracked on the transaction context when there is one, otherwise on the request
        // context.
        IRequestDataStore exitCallTracker = txContext;
        if (txContext == null) {
            exitCallTracker = requestContext;
        }

        try {
            if (isTrace) {
                logger.trace("TEXP : Begin Context > " + txContext + "< env > " + env + "<");
            }

            boolean firstInChainExitCall = false;
            // A non-null call means another interceptor already began this exit in the same chain.
            // This invocation joins it and firstInChainExitCall stays false, so the counter, the
            // snapshot begin sample and span creation happen once per chain.
            CurrentExitCall currentExitCall = exitCallTracker.getCurrentExitCall();
            if (currentExitCall == null) {
                currentExitCall = createCurrentExitCall(env);
                // A subclass returning null declares that no exit call applies; nothing is stored
                // and no later step runs.
                if (currentExitCall == null) {
                    logger.debug("No exit call detected");
                    return;
                }
                // Make the CurrentExitCall available to the async local storage manager
                if (LifeCycleManager.getInjector() != null) {
                    // The call is handed to the async local storage manager before it is stored on
                    // the tracker.
                    LifeCycleManager.getInjector().getAsyncLocalStorageManager().setCurrentExitCall(currentExitCall);
                }
                exitCallTracker.setCurrentExitCall(currentExitCall);

                firstInChainExitCall = true;
                if (socketEventManager != null && socketEventManager.isEnabled()) {
                    socketEventManager.registerExitForNetviz();
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("onMethodBeginTracked created CurrentExitCall " + currentExitCall);
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("onMethodBeginTracked found pre-existing CurrentExitCall " + currentExitCall);
                }
            }

            // Resolution on begin runs only while the call has neither a component ID nor exit
            // call info. A joined call that the originator already resolved is therefore not
            // resolved again.
            if (isHostResolverOnMethodBegin() && (currentExitCall.getComponentID() == null) && (currentExitCall.getExitCallInfo() == null)) {
                // resolve the backend upfront when the interceptor resolves hosts on method begin
                boolean validHost = identifyBackend(currentExitCall, env, exitCallTracker);
                // With an invalid host, correlation is still attempted for a transaction whose
                // interceptor correlates on begin. The tracked call is then cleared, so
                // onMethodEndTracked finds nothing originated and reports no metric. No span has
                // been started, so nothing is left to end.
                if (!validHost) {
                    if (txContext != null && isTransactionCorrelator() && isTransactionCorrelatorOnMethodBegin()) {
                    	setupCorrelation(txContext, currentExitCall, env);
                    } else if (txContext == null) {
                        logger.debug("No current transaction, will not attempt to setupCorrelation.");
                        if (logger.isTraceEnabled()) {
                            logger.trace("Request stack:", new Exception());
                        }
                    }
                    // This clears the tracked call even when it was a pre-existing one found on
                    // entry that had no component ID or exit call info.
                    exitCallTracker.setCurrentExitCall(null);
                    return;
                }
            }

            if (txContext != null) {

                if (firstInChainExitCall) {
                    // CRC - collect the correlated exit call counter
                    int correlatedExitCallCount = txContext.incrementAndGetExitCallCounter();
                    currentExitCall.setExitCallCounter(correlatedExitCallCount);

                    if (txContext.isSnapshotEnabled()) {
                        // collect exit call sample details
                        if (txContext.isExitCallLimitReached() == false) {
                            // The begin sample is taken only when the transaction collects a
                            // snapshot and its exit call limit is not reached yet.
                            transactionMonitor.getSnapshotService().collectSampleForExitCallBegin(txContext, getExitPointType(), currentExitCall);
                        }
                    }
                }
            }

            // Unlike the invalid-host branch, txContext may be null here when only a request
            // context exists, so setupCorrelation can pass a null transaction on to
            // propagateTransactionContext.
            if (isTransactionCorrelator() && isTransactionCorrelatorOnMethodBegin()) {
                setupCorrelation(txContext, currentExitCall, env);
            }
            
            if (isDebug) {
                debugIfNotJDBC("Exit call for " + getName() + " set to " + currentExitCall);
            }
            // Spans start only for the originating call with a transaction, matching
            // onMethodEndTracked, which ends the span only when a transaction exists.
            if (firstInChainExitCall && txContext != null) {
                createOutgoingSpan(env, txContext, currentExitCall);
            }
        }    
        catch (Exception e) {
            // Exceptions are caught so they do not propagate into the instrumented method.
            // InterceptorExceptionLogging decides whether they are logged at error or only at
            // debug level.
            boolean shouldLogAsError = InterceptorExceptionLogging.LogAtErrorLevel(e);
            if (shouldLogAsError) {
                logger.error("Error in onMethodBeginTracked for exit call  " + env + " of the type "
                        + getExitPointType() + ", Current TC : " + txContext, e);
            } else if (logger.isDebugEnabled()){
                logger.debug("Error in onMethodBeginTracked for exit call  " + env + " of the type "
                        + getExitPointType() + ", Current TC : " + txContext, e);
            }
        }
    }

    /**
     * The new span is created with the identification context's current span as its parent and
     * then replaces it as the current span.
     */
    protected void createOutgoingSpan(MethodExecutionEnvironment env, ICurrentTransactionContext txContext, CurrentExitCall currentExitCall) {
        if (!isOpenTelemetryEnabled()) {
            return;
        }
        OtelTraceContextProvider contextProvider =  provideAppdynamicsTraceContextProvider(env.getInvokedObject(), env.getClassName(), env.getMethodName(),
                env.getParamValues(), currentExitCall);
        TransactionIdentificationContext tic = txContext.getTransactionIdentificationContext();
        OtelSpan parentSpan  = tic.getOtelSpan();
        OtelSpan otelSpan = otelSdk.createOutgoingSpan(contextProvider, parentSpan);
        logger.debug("setting otel span in tic.");
        tic.setOtelSpan(otelSpan);
    }

    /**
     * Combines the span name, the subclass propagator, the subclass span attributes, an empty
     * baggage list and a messaging flag. The flag comes from the same isExitMQ test that endSpan
     * uses to pick a producer or client span end.
     */
    protected OtelTraceContextProvider provideAppdynamicsTraceContextProvider(Object invokedObject, String className, String methodName, Object[] paramValues, CurrentExitCall currentExitCall) {
        String spanName = getSpanName(currentExitCall, className, methodName, paramValues);
        OtelPropagator propagator = provideAppdynamicsPropagator(invokedObject, paramValues);
        return otelSdk.createOtelTraceContextProvider(spanName, propagator, provideAppdynamicsSpanAttributes(currentExitCall), provideAppdynamicsBaggageEntry(), isExitMQ(currentExitCall));
    }

    /**
     * Falls back to class and method when the subclass gives no name. For example, an empty
     * generated name with class Client and method send yields "Client:send".
     */
    protected String getSpanName(CurrentExitCall currentExitCall, String className, String methodName, Object[] paramValues) {
        String spanName = generateSpanNameFromExitCall(currentExitCall);
        if (StringOperations.isNotEmpty(spanName)) {
            return spanName;
        } else {
            logger.trace("Host not found. Using a default className:methodName span name");
            return className + ":" + methodName;
        }
    }

    /**
     * The empty default always triggers the class:method fallback in getSpanName.
     */
    protected String generateSpanNameFromExitCall(CurrentExitCall currentExitCall) {
        // no name by default; subclasses that know the host override this method
        return "";
    }

    /**
     * Returns the Open Telemetry propagator to be used to inject the trace context
     * @param invokedObject The object (exit caller) on which the interceptor is invoked.
     * @param paramValues  The parameter values associated with the method on which the interceptor is invoked
     * @return OtelPropagator  The Open Telemetry propagator implementation to be used to inject the trace context
     */
    protected OtelPropagator<Object> provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues) {
        // The default propagator injects nothing into the outgoing call.
        return NoOpPropagator.INSTANCE;
    }

    /**
     * Returns the Open Telemetry span attributes to be set as span tags
     * @param currentExitCall  The CurrentExitCall object associated with the exit call
     * @return List   A list of Span attributes
     */
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(CurrentExitCall currentExitCall) {
        // A fresh mutable list per call, so overriding subclasses may build on it.
        return new ArrayList<>();
    }

    private List<OtelBaggageEntry> provideAppdynamicsBaggageEntry() {
        // Always an empty immutable list; no baggage entries are attached to spans.
        return Collections.emptyList();
    }

    /**
     * True for message-queue and async messaging exit types; it selects how the span is created
     * and how endSpan closes it.
     */
    private boolean isExitMQ(CurrentExitCall currentExitCall) {
        return EntryExitPointTypeUtils.isExitMQ(currentExitCall.getExitType())
                || EntryExitPointTypeUtils.isAsyncMessaging(currentExitCall.getExitType());
    }

    /**
     * Called after an instrumented method has run.
     * <p/>
     * If this interceptor originated the in-progress exit call, ends it, optionally resolves the backend,
     * reports metrics, errors and snapshot data, and reports the exit call to analytics.
     * <p/>
     * Terminates {@link CurrentExitCall} tracking when the top-level remote call is completed.
     */
    public void onMethodEndTracked(MethodExecutionEnvironment env) {
        // Re-read on every call, like in onMethodBeginTracked.
        boolean isDebug = logger.isDebugEnabled();
        boolean isTrace = logger.isTraceEnabled();

        // for debugging purpose
        if (isTrace) {
            logger.trace("onMethodEndTracked entered for MethodExecutionEnvironment " + (env != null ? env.toString() : "null"));
        }

        ICurrentTransactionContext txContext = transactionMonitor.getCurrentTransaction();
        context = txContext;  // Zap the protected var
        ICurrentRequestContext requestContext = transactionMonitor.getCurrentRequestContext();

        // With no context at all, only an exception thrown by the method is reported, as an error
        // without exit point context; no metrics are recorded.
        if (txContext == null && requestContext == null) {
            if (env.getThrownException() != null) {
                transactionMonitor.getErrorMonitor().reportError(ErrorObjectFactory.getErrorObject(env.getThrownException(), null));
            }
            return;
        }  
        IRequestDataStore exitCallTracker = txContext;
        if (txContext == null) {
            exitCallTracker = requestContext;
        }
        CurrentExitCall currentExitCall = exitCallTracker.getCurrentExitCall();
        // Only the interceptor that created the tracked call, as checked by
        // isOriginatingCall(this), finishes it. Nested interceptors in the same chain fall through
        // without reporting, which keeps a chain to one metric and one snapshot entry.
        if (currentExitCall != null && currentExitCall.isOriginatingCall(this)) {
            boolean isDBCall = EntryExitPointTypeUtils.isDatabaseType(getExitPointType());
            boolean collectAnalyticsData = true;

            try {
                int timeTaken;
                SnapshotExitCall snapshotExitCall = null;
                IErrorObject errorObject = null;

                // The exit call is ended before late backend resolution runs and before the
                // elapsed time is read.
                currentExitCall.endExitCall();
                if (isHostResolverOnMethodEnd()) {
                    boolean validHost = identifyBackend(currentExitCall, env, exitCallTracker);
                    // With an unresolved host on end, snapshot sampling resumes for a transaction
                    // and analytics is suppressed. The return still runs the finally block, which
                    // clears the call and ends the span.
                    if (!validHost) {
                        if (txContext != null) {
                            transactionMonitor.getSnapshotService().resumeSnapshot(txContext);
                        }
                        collectAnalyticsData = false;
                        return;
                    }

                    // Subclasses that correlate late propagate here, after the host is resolved.
                    if (isTransactionCorrelatorOnMethodEnd()) {
                        setupCorrelation(txContext, currentExitCall, env);
                    }
                }

                timeTaken = currentExitCall.getElapsedTime();

                if (isError(env)) {
                    errorObject = ErrorObjectFactory.getErrorObject(env.getThrownException(), currentExitCall.getExitPointContext());
                }

                // create the SnapshotExitCall only when the exit call has a component id and the exit call limit is not reached
                if (currentExitCall.getComponentID() != null && (txContext != null ? txContext.isExitCallLimitReached() == false : requestContext.isExitCallLimitReached() == false)) {
                    snapshotExitCall = createSnapshotExitCall(txContext, env, timeTaken, errorObject);
                }

                // Receives the inherited context field, which holds this call's txContext as set
                // at the top of the method.
                if (socketEventManager != null && socketEventManager.isEnabled()) {
                    socketEventManager.notifyExitCall(currentExitCall, context);
                }

                // Interceptors that do not report metrics skip metrics, errors and snapshot data,
                // but still reach the save-all step and the finally block.
                if (isMetricsReporter()) {
                    if (isTrace) {
                        logger.trace("TEXP : End Context > " + txContext + "< env > " + env + "<");
                    }
                    reportTimeTaken(txContext, requestContext, env, timeTaken, currentExitCall);
                    if (txContext != null) {
                        reportCustomMetrics(txContext, env);
                    }

                    if (errorObject != null) {
                        transactionMonitor.getErrorMonitor().reportError(errorObject);
                    }

                    // This repeats the condition under which snapshotExitCall was built above.
                    if (currentExitCall.getComponentID() != null && (txContext != null ? txContext.isExitCallLimitReached() == false : requestContext.isExitCallLimitReached() == false)) {
                        // High-volume calls enter the snapshot only when they take at least the
                        // minimum save duration. For example, with a 10 ms minimum, a 4 ms
                        // high-volume call falls to the else branch instead.
                        if (txContext != null && txContext.isSnapshotEnabled() &&
                                (!currentExitCall.isHighVolume()
                                        || timeTaken >= transactionMonitor.getSnapshotService().getMinDurationForExitCallSave())) {
                            // database calls are not captured once the SQL capture limit is reached
                            boolean skipSECCreation = isDBCall && txContext.isSQLCaptureLimitReached() ? true : false;
                            if (skipSECCreation == false) {
                                // Backend details are added before the snapshot exit call is
                                // reported, so the reported sample already carries them.
                                addBackendCallDetailsForSnapshot(env, snapshotExitCall);
                                reportExitCallForSnapshot(txContext, env, snapshotExitCall, currentExitCall);

                                // database calls are also kept as queries
                                if (isDBCall) {
                                    exitCallTracker.addQuery(snapshotExitCall);
                                }
                                // Increment the exit call counter.
                                exitCallTracker.incrementGlobalExitCallCounter();
                            } else {
                                // Sampling is resumed when a database call is not captured because
                                // the SQL capture limit is reached.
                                txContext.getSnapshot().resumeSampling();
                            }
                        } else {
                            // Database calls are kept when they failed or were slow enough,
                            // unless the SQL capture limit is reached.
                            if (isDBCall && (env.getThrownException() != null || timeTaken >= transactionMonitor.getSnapshotService().getAppropriateMinDurationForJDBCCallSample())) {
                                // The limit is checked on the tracker, which may be the request
                                // context rather than the transaction.
                                if (exitCallTracker.isSQLCaptureLimitReached() == false) {
                                    addBackendCallDetailsForSnapshot(env, snapshotExitCall);
                                    exitCallTracker.addQuery(snapshotExitCall);
                                    exitCallTracker.incrementGlobalExitCallCounter();
                                } else if (txContext != null && txContext.isSnapshotEnabled()) {
                                    txContext.getSnapshot().resumeSampling();
                                }
                            } else if (!isDBCall && (env.getThrownException() != null || getExitPointType() == TransactionExitPointType.JMS ||
                                    getExitPointType() == TransactionExitPointType.CUSTOM_ASYNC ||
                                    AsyncMessagingType.isCustomAsyncMessagingService(getExitPointName()) ||
                                    (timeTaken >= transactionMonitor.getSnapshotService().getMinDurationForExitCallSave()))) {
                                // Details go onto the tracker's own snapshot exit call, obtained
                                // with getSnapshotExitCall(true), not onto the one built above.
                                // saveCurrentExitCall then records the call together with the
                                // error object.
                                addBackendCallDetailsForSnapshot(env, exitCallTracker.getSnapshotExitCall(true));

                                // Now just save the current exit call.
                                exitCallTracker.saveCurrentExitCall(errorObject);
                                exitCallTracker.incrementGlobalExitCallCounter();
                            }
                        }
                    }
                }

                // Runs for every originated call that got this far, including ones from
                // interceptors that do not report metrics.
                if (transactionMonitor.isSaveAllExitCalls()) {
                    exitCallTracker.retainExitCallSummaryIfNotSaved(env.getThrownException() != null, txContext);
                }
            } catch (Exception e) {
                // Unlike onMethodBeginTracked, failures here are always logged at error level.
                logger.error("Error in onMethodEndTracked for exit call  " + env + " of the type "
                        + getExitPointType() + ", Current TC :" + txContext, e);
            }  finally {

                // Clearing in finally ends the chain for every originated call, including the
                // unresolved-host return and any exception, so the next exit call starts a new
                // chain.
                exitCallTracker.setCurrentExitCall(null);
                // The span is ended for every originated call with a transaction, including unresolved
                // hosts, which pairs with the span started on method begin.
                if (txContext != null) {
                    endSpan(currentExitCall);
                }
                if (isDebug) {
                    logger.debug("onMethodEndTracked cleared CurrentExitCall from " + exitCallTracker.toString());
                }

                // Notify the EUM Context that the exit call has ended
                EUMContext.notifyEUMContextOnExitCallEnd(txContext);

                // Analytics needs all of these: the subclass opt-in, a metrics reporter, an
                // enabled collector, the monitor's approval for this transaction, and a host that
                // was not rejected on end.
                if (reportExitCallToAnalytics()) {
                    IAnalyticsCollector analyticsCollector = transactionMonitor.getBTContext().getAnalyticsCollector();
                    if (isMetricsReporter() && (analyticsCollector.isEnabled() && transactionMonitor.shouldReportToAnalytics(txContext) && collectAnalyticsData)) {
                        analyticsCollector.addExitCall(currentExitCall);
                        addSqlDataForAnalytics(currentExitCall, env, analyticsCollector, TransactionMonitoringService.getConfigurationChannel());
                    }
                }
            }
        }
    }

    /**
     * Empty by default; only subclasses add SQL data to the analytics collector.
     */
    protected void addSqlDataForAnalytics(CurrentExitCall currentExitCall, MethodExecutionEnvironment env, IAnalyticsCollector analyticsCollector,
                                          TransactionConfigChannel configChannel) {
    	// no-op by default; subclasses add SQL data for analytics
    }

    /**
     * Subclasses return false to keep their exit calls out of analytics.
     */
    protected boolean reportExitCallToAnalytics() {
        return true;
    }

    /**
     * Empty hook, called only when a transaction context exists and the interceptor reports
     * metrics.
     */
    protected void reportCustomMetrics(ICurrentTransactionContext context, MethodExecutionEnvironment env) {
    }

    protected long getCustomExitPointId() {
        // The -1 sentinel; a positive override becomes the metric name on the custom metric paths.
        return NO_CUSTOM_EXIT_POINT;
    }

    private boolean hasCustomExitPoint() {
        // Any value other than -1 counts as a custom exit point, including 0.
        return getCustomExitPointId() != NO_CUSTOM_EXIT_POINT;
    }

    /**
     * Returns false without a resolver, with an uninitialized resolver, or when no host info comes
     * back. Otherwise it stores a resolved component ID, or failing that attaches the host's exit
     * call info only if the call has none yet. The final result is the call's own hasHostInfo, so
     * a call can still be invalid after resolution.
     */
    protected boolean identifyBackend(CurrentExitCall currentExitCall, MethodExecutionEnvironment env, IRequestDataStore exitCallTracker) {

        IBackendResolver backendResolver = getBackendResolver(env, exitCallTracker);

        if (backendResolver != null && backendResolver.isInitialized()) {
            HostInfo hostInfo = backendResolver.identifyBackendHost(currentExitCall);

            if (hostInfo == null) {

                return false;
            }

            String componentId = ComponentResolver.resolveComponentID(hostInfo);

            if (componentId != null) {
                currentExitCall.setComponentID(componentId);
            } else {
                // Otherwise unresolved, just attach the exit call info
                if (hostInfo.getExitCallInfo() != null && currentExitCall.getExitCallInfo() == null) {
                    currentExitCall.setExitCallInfo(hostInfo.getExitCallInfo());
                }

                if (isDebug) {
                    logger.debug("Component id not available, setting exit call info to " + hostInfo.getExitCallInfo());
                }
            }
        } else {

            return false;
        }

        return currentExitCall.hasHostInfo();

    }

    /**
     * Three cases. With only a request context, a deferred metric is attached to the exit call if
     * the deferred counter allows it. With a transaction, reporting goes through the static
     * method. With no context at all, nothing is reported.
     */
    protected void reportTimeTaken(ICurrentTransactionContext context, ICurrentRequestContext requestContext,
                                   MethodExecutionEnvironment env, int timeTaken, CurrentExitCall exitCall) {

        if (context == null && requestContext != null) {
            // Without a transaction context the metric is deferred and attached to the exit call
            if (exitCall != null && requestContext.incrementDeferredExitCallCounterIfPossible()) {
                // The metric is kept on the exit call and can be reported later through
                // reportTimeTaken(context, deferredMetric).
                exitCall.setDeferredExitCallMetric(createDeferredExitPointMetric(env, timeTaken, exitCall.getComponentID(), exitCall.getExitCallInfo()));
            }
        } else if (context != null) {

            // Response-time and error metrics are suppressed when configuration disables this exit
            // point. Otherwise they follow isResponseTimeAndErrorReporter, which defaults to
            // isMetricsReporter.
            boolean isExitPointDisabledInConfig = transactionMonitor.getExitCallMonitoringConfig().disableMonitoring(getExitPointType(), getExitPointName());

            boolean toReportARTAndErrorMetric = isExitPointDisabledInConfig ? false : isResponseTimeAndErrorReporter();

            // Component ID, exit type, exit call info, the nanosecond flag and the exit component
            // come from the context's tracked call. The passed exitCall supplies heap allocation
            // counts in the static method.
            reportTimeTaken(context, context.getTransaction(), context.getCallerComponentList(), context.getCurrentExitCall().getComponentID(),
                    context.getCurrentExitCall().getExitType(), context.getCurrentExitCall().getExitCallInfo(),
                    exitCall, timeTaken, isError(env), hasCustomExitPoint(), getCustomExitPointId(), getExitPointName(), toReportARTAndErrorMetric, context.getCurrentExitCall().isTimeElapsedInNanos(),
                    context.getCurrentExitCall().getExitComponent());
        }
    }

    /**
     * Captures everything the static reportTimeTaken needs later, since no transaction exists yet.
     * It applies the same suppression rule as the transaction path and leaves the nanosecond flag
     * and exit component out.
     */
    private DeferredExitCallMetric createDeferredExitPointMetric(MethodExecutionEnvironment env, int timeTaken, String componentId, ExitCallInfo exitCallInfo) {
        DeferredExitCallMetric metric = new DeferredExitCallMetric();
        metric.exitPointType = getExitPointType();
        metric.customExitPointId = getCustomExitPointId();
        metric.hasCustomExitPoint = hasCustomExitPoint();
        metric.componentId = componentId;
        metric.exitPointName = getExitPointName();
        metric.exitCallInfo = exitCallInfo;
        metric.isError = isError(env);
        metric.timeTaken = timeTaken;

        boolean isExitPointDisabledInConfig = transactionMonitor.getExitCallMonitoringConfig().disableMonitoring(getExitPointType(), getExitPointName());
        metric.toReportARTAndErrorMetric = isExitPointDisabledInConfig ? false : isResponseTimeAndErrorReporter();
        return metric;
    }

    protected String getExitPointName() {
        // Defaults to the name of the exit point type; subclasses may override it with a more
        // specific name.
        return EnumHelper.getName(getExitPointType(), getExitPointType());
    }

    /**
     * Reports the time taken for the queries already collected in the given request data store,
     * once per call, against the current transaction context if there is one.
     *
     * @param requestDataStore
     */
    public static void reportTimeTakenForQueries(IRequestDataStore requestDataStore) {
        // Without a transaction it reports the plain queries, with one the CRC queries. Each
        // aggregated entry is split evenly over its count. For example, 100 ms over 3 calls
        // reports 33 ms three times, because integer division drops 1 ms. A count of zero makes
        // the division throw ArithmeticException, which is not caught here.
        ICurrentTransactionContext ctc = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();

        List<SnapshotExitCall> list = (ctc == null) ? requestDataStore.getQueries() : requestDataStore.getCRCQueries();
        for (SnapshotExitCall sec : list) {
            int timeTakenPerCall = sec.getTimeTakenInMillis() / sec.getCount();
            for (int i = 0; i < sec.getCount(); i++) {
                // A null transaction passes a null business transaction, which sends the report
                // down the component-reporter-only branch of the static method.
                if (ctc == null) {
                    reportTimeTaken(ctc, null, null, sec.getToComponentId(),
                            sec.getType(), null,
                            null, timeTakenPerCall, sec.getErrorCount() > 0, sec.getCustomExitPointId() != NO_CUSTOM_EXIT_POINT, sec.getCustomExitPointId(), sec.getExitPointName(), true, false, null);
                } else {
                    reportTimeTaken(ctc, ctc.getTransaction(), ctc.getCallerComponentList(), sec.getToComponentId(),
                            sec.getType(), null,
                            null, timeTakenPerCall, sec.getErrorCount() > 0, sec.getCustomExitPointId() != NO_CUSTOM_EXIT_POINT, sec.getCustomExitPointId(), sec.getExitPointName(), true, false, null);
                }
            }
        }
    }

    /**
     * Replays a deferred metric once a context is known; a null context takes the
     * no-business-transaction branch. No CurrentExitCall is passed, so heap allocations count as
     * zero and elapsed time is treated as not in nanoseconds.
     */
    public static void reportTimeTaken(ICurrentTransactionContext context, DeferredExitCallMetric deferredMetric) {
        reportTimeTaken(context, (context != null ? context.getTransaction() : null),
                (context != null ? context.getCallerComponentList() : null),
                deferredMetric.componentId, deferredMetric.exitPointType, deferredMetric.exitCallInfo, null,
                deferredMetric.timeTaken, deferredMetric.isError, deferredMetric.hasCustomExitPoint, deferredMetric.customExitPointId, deferredMetric.exitPointName, deferredMetric.toReportARTAndErrorMetric, false, null);
    }

    /**
     * With a business transaction, a component ID selects registered reporting, exit call info
     * alone selects unregistered reporting, and neither reports nothing. Custom and custom async
     * types that have a custom exit point use the custom variants named by a positive ID. Without
     * a business transaction, only the component metric reporter is used. Any failure is logged as
     * a warning.
     */
    public static void reportTimeTaken(ICurrentTransactionContext ctc, AgentBusinessTransaction bt,
                                       List<ComponentLink> callerChain, String componentId,
                                       TransactionExitPointType exitPointType,
                                       ExitCallInfo exitCallInfo,
                                       CurrentExitCall currentExitCall,
                                       int timeTaken, boolean isError,
                                       boolean hasCustomExitPoint,
                                       long customExitPointId, String exitPointName,
                                       boolean toReportARTAndErrorMetric,
                                       boolean isElapsedTimeInNanos,
                                       AExitComponent exitComponent) {


        try {
            if (bt != null) {
                // Zero when no CurrentExitCall is passed, as in deferred and query replays; zero
                // also skips the heap tracing step below.
                long heapAllocations = currentExitCall == null ? 0 : currentExitCall.getHeapAllocationsInExit();

                if (componentId != null) {
                    // The standard path is taken by any type other than CUSTOM and CUSTOM_ASYNC,
                    // and by those two when they have no custom exit point.
                    if ((exitPointType != TransactionExitPointType.CUSTOM && exitPointType != TransactionExitPointType.CUSTOM_ASYNC) || !hasCustomExitPoint) {
                        bt.getPerformanceDataHolder().reportRegisteredExitCallData(ctc, componentId, exitPointType, exitPointName, callerChain, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos, currentExitCall, exitComponent, heapAllocations);

                        // Now report back to component chain.
                        TransactionMonitoringService.getTransactionMonitor().getComponentMetricReporter().reportRegisteredExitCallData(ctc, callerChain, componentId, exitPointType, exitPointName, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos, currentExitCall, exitComponent, heapAllocations);

                        // Cross-application metrics are added only when the exit component counts
                        // as foreign.
                        if (ExitComponentHelper.isForeignComponent(exitComponent)) {
                            TransactionMonitoringService.getTransactionMonitor().getCrossAppMetricReporter().reportRegisteredExitCallData(exitPointType, exitPointName, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos, exitComponent);
                        }

                        // The backend reporter is fed only when the context's tracked call exists
                        // and carries a non-null backend call ID.
                        if (isExitCallBackendUnresolved(ctc)) {
                            TransactionMonitoringService.getTransactionMonitor().getBackendMetricReporter().reportExitCallData(exitPointType, exitPointName, timeTaken, isError);

                        }

                    } else {
                        // For example, ID 42 gives the name "42", while an ID of 0 falls back to
                        // the exit point name. The component reporter still receives the plain
                        // exit point name.
                        String nameForMetric = (customExitPointId > 0) ? customExitPointId + "" : exitPointName;
                        bt.getPerformanceDataHolder().reportOOTBCustomRegisteredExitCallData(ctc, componentId, exitPointType, callerChain, nameForMetric, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos, currentExitCall, exitComponent, heapAllocations);

                        // Now report to component chain
                        TransactionMonitoringService.getTransactionMonitor().getComponentMetricReporter().reportOOTBCustomRegisteredExitCallData(ctc, componentId, exitPointType, callerChain, exitPointName, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos, currentExitCall, exitComponent);

                    }

                } else if (exitCallInfo != null) {
                    if ((exitPointType != TransactionExitPointType.CUSTOM && exitPointType != TransactionExitPointType.CUSTOM_ASYNC) || !hasCustomExitPoint) {
                        bt.getPerformanceDataHolder().reportUnregisteredExitCallData(ctc, exitCallInfo, exitPointType, exitPointName, callerChain, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos, currentExitCall, exitComponent, heapAllocations);
                    } else {
                        String nameForMetric = (customExitPointId > 0) ? customExitPointId + "" : exitPointName;
                        bt.getPerformanceDataHolder().reportOOTBCustomUnregisteredExitCallData(ctc, exitCallInfo, exitPointType, callerChain, nameForMetric, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos, currentExitCall, exitComponent, heapAllocations);
                    }
                }

                // Per-thread allocation counts are recorded only in the SLOW heap counting mode,
                // and only when the controller and tracer are both present.
                if (heapAllocations > 0 && AHeapCounter.currentHeapCounter.getCurrentMode() == AHeapCounter.Mode.SLOW) {
                    final IHeapCountController heapCountController = TransactionMonitoringService.getHeapCountController();
                    if (heapCountController != null) {
                        final IHeapAllocationTracer heapAllocationTracer = heapCountController.getHeapAllocationTracer();
                        if (heapAllocationTracer != null) {
                            heapAllocationTracer.setAllAllocationCountsAtExitEnd(ctc, currentExitCall, AHeapCounter.currentHeapCounter.getAllAllocationCountsForCurrentThread());
                        }
                    }
                }

                if (logger.isDebugEnabled() && !EntryExitPointTypeUtils.isDatabaseType(exitPointType)) {
                    logger.debug("Reported Exit Point Metrics for bt : " + bt + ", toReportARTAndErrorMetric :" + toReportARTAndErrorMetric);
                }
            } else {
                // This branch looks only at the sentinel, not the exit point type, to choose
                // between standard and custom component reporting.
                if (customExitPointId == NO_CUSTOM_EXIT_POINT) {
                    TransactionMonitoringService.getTransactionMonitor().getComponentMetricReporter().reportRegisteredExitCallData(ctc, callerChain, componentId, exitPointType, exitPointName, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos, currentExitCall, exitComponent, currentExitCall == null ? 0 : currentExitCall.getHeapAllocationsInExit());
                } else {
                    String nameForMetric = (customExitPointId > 0) ? customExitPointId + "" : exitPointName;
                    TransactionMonitoringService.getTransactionMonitor().getComponentMetricReporter().reportOOTBCustomRegisteredExitCallData(ctc, componentId, exitPointType, callerChain, nameForMetric, toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos, currentExitCall, exitComponent);
                }
            }
        } catch (Exception e) {
            // The warning keeps metric failures from propagating into the interceptor hooks.
            logger.warn("Error in reporting exit point metrics for bt " + (bt != null ? bt.getInternalName() : "-") + " of exit point type " + exitPointType, e);
        }
    }

    private static boolean isExitCallBackendUnresolved(ICurrentTransactionContext ctc) {
        // True only when a context and its tracked call exist and that call has a backend call ID.
        return ctc != null && ctc.getCurrentExitCall() != null && ctc.getCurrentExitCall().getBackendCallID() != null;
    }

    // Logs at debug level, except for database exit points which are logged only at trace level.
    private void debugIfNotJDBC(String msg) {
        // Relies on the isTrace field cached at construction.
        TransactionExitPointType type = getExitPointType();

        if (!EntryExitPointTypeUtils.isDatabaseType(type)) {
            logger.debug(msg);
        } else {
            if (isTrace) {
                logger.trace(msg);
            }
        }
    }


    /**
     * Skips when configuration disables correlation for this exit, the business transaction
     * context forbids propagation, or the call has already propagated. The flag set at the end
     * makes repeated attempts for the same call propagate once, whether from begin and end or from
     * nested interceptors.
     */
    protected void setupCorrelation(ICurrentTransactionContext context, CurrentExitCall currentExitCall, MethodExecutionEnvironment env) {
        IBTContext btContext = transactionMonitor.getBTContext();
        if (transactionMonitor.getExitCallMonitoringConfig().disableCorrelation(getExitPointType(), getExitPointName(), currentExitCall) || btContext.isDoNotPropagate()
                || currentExitCall.hasPropogatedContext()) {
            return;
        }

        if (currentExitCall.getComponentID() == null) {
            // A call without a component ID is marked before the subclass propagates.
            currentExitCall.setDisablePropogation(true);
        }

        propagateTransactionContext(env, context);

        // The trace context is added only when configuration exists and enables it and the
        // transaction carries a trace context; a null context skips it.
        if (traceContextConfiguration != null && traceContextConfiguration.isPropagationEnabled() && context != null && context.getTraceContext() != null) {
            propagateTraceContext(env, context.getTraceContext());
        }
        currentExitCall.setPropogatedContext(true);
    }


    /**
     * Reports information about remote calls to the snapshot module such that the snapshot correlation can be displayed in
     * the UI.
     */
    protected void reportExitCallForSnapshot(ICurrentTransactionContext context, MethodExecutionEnvironment env, SnapshotExitCall snapshotExitCall, CurrentExitCall currentExitCall) {
        // Records the end sample paired with the begin sample taken on method begin.
        transactionMonitor.getSnapshotService().collectSampleForExitCallEnd(context, snapshotExitCall, getExitPointType(), currentExitCall);

        // Uses the isDebug field cached at construction.
        if (isDebug) {
            debugIfNotJDBC("Snapshot reported for " + env + ": timetaken :" + snapshotExitCall.getTimeTakenInMillis() + ": type :" + getExitPointType());
        }
    }

    /**
     * Builds the SnapshotExitCall for the current exit call.
     */
    protected SnapshotExitCall createSnapshotExitCall(ICurrentTransactionContext context, MethodExecutionEnvironment env, int timeTaken, IErrorObject errorObject) {
        // The exit call is read from the transaction monitor, not from the tracker chosen in
        // onMethodEndTracked.
        CurrentExitCall currentExitCall = transactionMonitor.getCurrentExitCall();
        SnapshotExitCall snapshotExitCall = new SnapshotExitCall();
        if (errorObject != null) {
            // A single failed call counts as one error, summarized by getErrorMessage.
            snapshotExitCall.setErrorCount(1);
            snapshotExitCall.setErrorDetails(getErrorMessage(errorObject));
        }

        snapshotExitCall.setCallingMethod(env.safeGetClassName() + "." + env.getMethodName());

        // CRC - proper sequence info for CRC
        int exitCallCount = currentExitCall.getExitCallCounter();
        // With a correlated sequence string x and a counter of 3, the sequence becomes "x|3";
        // without a context or sequence string it is just "3".
        String seqString = (context != null) ? context.getCorrelatedSequenceString() : null;
        if (seqString != null) {
            snapshotExitCall.setSnapshotSequenceCounter(seqString + "|" + exitCallCount);
        } else {
            snapshotExitCall.setSnapshotSequenceCounter(String.valueOf(exitCallCount));
        }

        if (isResponseTimeAndErrorReporter()) {
            // Only response-time reporters record a duration; others leave the field unset.
            snapshotExitCall.setTimeTakenInMillis(timeTaken);
        }
        snapshotExitCall.setToComponentId(currentExitCall.getComponentIDForSnapshotExitCall());

        snapshotExitCall.setType(getExitPointType());

        // adding exit point name to be set for that snapshot exit call
        snapshotExitCall.setExitPointName(getExitPointName());

        // Stamped with the call's start time, not the time it ended.
        snapshotExitCall.setTimestamp(currentExitCall.getStartTimeInMillis());
        return snapshotExitCall;
    }

    protected boolean isError(MethodExecutionEnvironment env) {
        // Any exception thrown by the instrumented method counts as an error; subclasses may widen
        // this.
        return (env.getThrownException() != null);
    }

    protected String getErrorMessage(IErrorObject errorObject) {
        return errorObject.getEventSummary();
    }

    /**
     * A disabled delegate always disables monitoring. When configuration disables monitoring,
     * tracking still continues for a snapshot-enabled transaction unless snapshots are disabled
     * too, so such a transaction keeps collecting snapshot data for an exit point whose monitoring
     * is off.
     */
    protected boolean disableMonitoring(ICurrentTransactionContext context) {
        if (transactionMonitor.getExitCallMonitoringConfig().isDisabledInExitPointDelegate(getExitPointType())) {
            return true;
        }

        if (transactionMonitor.getExitCallMonitoringConfig().disableMonitoring(getExitPointType(), getExitPointName())) {
            if (context == null || !context.isSnapshotEnabled()) {
                if (isTrace) {
                    logger.trace("Exit call monitoring disabled for [" + getExitPointType() + "]");
                }
                return true;
            } else if (transactionMonitor.getExitCallMonitoringConfig().disableSnapshots(getExitPointType(), getExitPointName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Defaults to the metrics reporter flag; createSnapshotExitCall and the ART decision both
     * consult it.
     */
    protected boolean isResponseTimeAndErrorReporter() {
        return isMetricsReporter();
    }

    protected boolean isHostResolverOnMethodEnd() {
        // False by default, so backend resolution on method end happens only in subclasses that
        // enable it.
        return false;
    }

    public int getPriority() {
        return 3000;
    }

    /**
     * Walks the request stack only when the find-entry-points toggle is on and monitoring is not
     * disabled for this exit point. Any Throwable is logged at debug level so the walk cannot
     * break the instrumented call.
     */
    protected void logRequestStackIfEnabled() {
        try {
            if (transactionMonitor.getTogglePropertyHandler().isPropertyEnabled("find-entry-points")) {
                if (!transactionMonitor.getExitCallMonitoringConfig().disableMonitoring(getExitPointType(), getExitPointName())) {
                    BeanstalkWalker.walk();
                }
            }
        } catch (Throwable e) {
            logger.debug("Beanstalk error ", e);
        }
    }


    /**
     * Returning null makes onMethodBeginTracked stop without tracking.
     */
    protected CurrentExitCall createCurrentExitCall(MethodExecutionEnvironment env) {
        // subclasses may return a specialised exit call, or null when there is no exit call
        return new CurrentExitCall(this);
    }

    protected boolean isTransactionCorrelatorOnMethodBegin() {
        //default is true for delegates that override isTransactionCorrelator()
        return true;
    }

    protected boolean isTransactionCorrelatorOnMethodEnd() {
        //default is false for delegates that override isTransactionCorrelator()
        return false;
    }


    /**
     * Returns null for a null call or one of another class. For example, a subclass expecting its
     * own CurrentExitCall subtype gets null when a different interceptor's call is tracked.
     */
    protected CurrentExitCall getValidatedExitCall(CurrentExitCall currentExitCall, Class expectedClass) {
        if (currentExitCall == null) {
            return null;
        }
        if (!ReflectionUtility.isInstance(expectedClass,  currentExitCall)) {
            if (isDebug) {
                logger.debug("Unexpected CurrentExitCall type returned, caught during validation - type was "
                        + ReflectionUtility.getClassName(currentExitCall.getClass()) + "  expected type was " + ReflectionUtility.getClassName(expectedClass));
            }

            return null;
        } else {
            return currentExitCall;
        }
    }

    private void endSpan(CurrentExitCall exitCall) {
        // Checks the same enablement as createOutgoingSpan, so a span is ended only where one
        // could have been started.
        if (isOpenTelemetryEnabled()) {
            // Messaging exit types, including async messaging, end a producer span, matching span
            // creation.
            if (isExitMQ(exitCall)) {
                otelSdk.endProducerSpan();
            } else {
                otelSdk.endClientSpan();
            }
        }
    }

    /**
     * Gates metric, error, snapshot and analytics reporting in onMethodEndTracked, and by default
     * the response-time and error flag as well.
     */
    protected abstract boolean isMetricsReporter();

    /**
     * When true, the backend is resolved in onMethodBeginTracked, and an unresolved host stops
     * tracking there.
     */
    protected abstract boolean isHostResolverOnMethodBegin();

    /**
     * May return null, which identifyBackend treats as unresolved.
     */
    protected abstract IBackendResolver getBackendResolver(MethodExecutionEnvironment env, IRequestDataStore exitCallTracker);

    /**
     * Gates correlation on begin and propagation when there is no transaction; correlation on end
     * depends only on isTransactionCorrelatorOnMethodEnd.
     */
    protected abstract boolean isTransactionCorrelator();

    /**
     * May receive a null transaction context, both from the no-transaction path and via
     * setupCorrelation.
     */
    protected abstract void propagateTransactionContext(MethodExecutionEnvironment env, ICurrentTransactionContext txContext);

    /**
     * Called only with a non-null trace context and when trace context propagation is enabled in
     * configuration.
     */
    protected abstract void propagateTraceContext(MethodExecutionEnvironment env, TraceContext traceContext);

    /**
     * Called just before a snapshot exit call is reported, stored as a query or saved.
     */
    protected abstract void addBackendCallDetailsForSnapshot(MethodExecutionEnvironment env, SnapshotExitCall snapshotExitCall);

    /**
     * Drives configuration lookups, the default exit point name, metric types and the database and
     * messaging checks throughout.
     */
    protected abstract TransactionExitPointType getExitPointType();

}
