/*
 * Base class for method interceptors that start and end business transactions at entry points.
 * When an instrumented method begins, the begin hook decides whether to identify a transaction and
 * asks the entry point's transaction acceptor to accept it. If accepted, it sets up the snapshot
 * and an optional OpenTelemetry span, then tries transient BT, live mode and service endpoint
 * discovery. It returns a byte of ownership flags, which the end hook decodes: bit 1 for the
 * request context (CRC), 2 for the transaction context (CTC), 4 for a service endpoint, 8 for a
 * transient BT, 16 for live mode. Per-thread state comes from the monitor's BT context, plus a
 * thread-local that carries the caller component link from begin to end. Subclasses supply the
 * payload, the entry point type and the snapshot display name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.opentelemetry.NoopOtelSDK;
import com.appdynamics.opentelemetry.api.OtelBaggage;
import com.appdynamics.opentelemetry.api.OtelBaggageEntry;
import com.appdynamics.opentelemetry.api.OtelContext;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.appdynamics.opentelemetry.api.OtelSpan;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.appdynamics.opentelemetry.context.propagation.OtelTraceContextProvider;
import com.fenvetra.ee.agent.appagent.boot.heapcount.AHeapCounter;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.AppdOpenTelemetryConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.AgentTransientEventManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.AgentEUMConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IHeapAllocationTracer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IHeapCountController;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.IServiceEndpointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADD;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.TopBackendsProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.ITransientBTDiscoveryOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.LiveModeOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBTUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientConfigHolder;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationsHandler;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.agent.util.transactionmonitor.EntryExitPointTypeUtils;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTDiscoveryConfig;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class ATransactionEntryPointInterceptor extends AFastTrackedMethodInterceptor implements ITransactionEntryPointInterceptor {

    /**
     * Period in milliseconds (60 * 60 * 1000 = 3,600,000) for the rate-limited logger built in the
     * constructor, which reports nested service endpoints that are ignored inside a local segment.
     */
    private static final int NESTED_SEP_REPORT_PERIOD = 60 * 60 * 1000; // 1hr

    /**
     * Mask of the two ownership bits, 1 for the CRC and 2 for the CTC; the end hook stops after
     * endpoint, transient and live mode handling when neither bit is set.
     */
    public static final byte INTERCEPTOR_OWNS_CRC_OR_CTC = 3;

    private final IADLogger nestedSEPsLogger;
    protected final IADLogger logger;
    protected final OtelSdk otelSdk;
    protected final AppdOpenTelemetryConfiguration otelConfiguration;
    private ITransactionMonitor txMonitor;
    private IAgentProperties agentProperties;
    private TopBackendsProcessor topBackendsProcessor;
    private CurrentSegmentDataProcessorHelper csdProcessorHelper;
    /**
     * Set in the begin hook to the last caller component link when the entry is an MQ entry or the
     * transaction is do-not-resolve; read and removed in reportMetrics so the incoming call is
     * reported on the same thread.
     */
    private ClearableThreadLocal<ComponentLink> lastComponentLinkThreadLocal = new ClearableThreadLocal<ComponentLink>();
    private AsyncConfiguration asyncConfiguration;

    /**
     * Logger selection prefers getLoggerName(), then getName(), then a fixed fallback name with a
     * warning. Both getters are called from this constructor, so overrides run before subclass
     * fields are initialised and must not rely on them.
     */
    public ATransactionEntryPointInterceptor() {
        if (StringOperations.isNotEmpty(getLoggerName())) {
            logger = ADLoggerFactory.getLogger(getLoggerName());
        } else {
            String loggerName = getName();
            if (StringOperations.isEmpty(loggerName)) {
                logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ATransactionEntryPointInterceptor");
                logger.warn("Interceptor getName() return invalid value for class: " + AgentReflectionUtility.getClassName(this.getClass()));
            } else {
                logger = ADLoggerFactory.getLogger(getName());
            }
        }
        // The rate-limited logger wraps the main logger, with 2 and the one-hour period passed as
        // its limits.
        nestedSEPsLogger = ADLoggerFactory.getRateLimitLogger(logger, 2, NESTED_SEP_REPORT_PERIOD);

        txMonitor = TransactionMonitoringService.getTransactionMonitor();
        agentProperties = AgentProperties.getInstance();
        // Without an injector, the OpenTelemetry SDK is the no-op instance and the configuration
        // is null, so isOpentelemetryTracingEnabled() is false; the top backends processor, CSD
        // helper and async configuration also stay null.
        ServiceComponent serviceComponent = LifeCycleManager.getInjector();
        if (serviceComponent != null) {
            topBackendsProcessor = serviceComponent.getTopBackendsProcessor();
            csdProcessorHelper = serviceComponent.getCsdProcessorHelper();
            asyncConfiguration = serviceComponent.getAsyncConfiguration();
            this.otelSdk = serviceComponent.getOpenTelemetryModule().getOtelSdk();
            this.otelConfiguration = serviceComponent.getAppdOpenTelemetryConfiguration();
        } else {
            this.otelSdk = NoopOtelSDK.INSTANCE;
            this.otelConfiguration = null;
        }
    }

    /**
     * Runs the default wiring first, then replaces the transaction monitor, agent properties and
     * top backends processor with the ones carried by the arguments; the other collaborators still
     * come from the injector.
     */
    public ATransactionEntryPointInterceptor(ATEPConstructorArgs args) {
        this();

        txMonitor = args.getTransactionMonitor();
        agentProperties = args.getAgentProperties();
        topBackendsProcessor = args.getTopBackendsProcessor();
    }

    /**
     * These three flags ask the instrumentation to pass parameters to the begin hook, to call the
     * end hook and to pass the return value to it; the end hook relies on receiving the state
     * returned by begin.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    /**
     * Subclasses return true to opt their framework in; the default keeps OpenTelemetry off
     * whatever the configuration says.
     */
    public boolean isOpenTelemetrySupportedForFramework() {
        return false;
    }

    public boolean isOpentelemetryTracingEnabled() {
        return otelConfiguration != null && otelConfiguration.isTracingEnabled();
    }

    /**
     * Spans are created and baggage is extracted only when tracing is enabled in configuration and
     * the framework opts in.
     */
    public boolean isOpenTelemetryEnabled() {
        return isOpentelemetryTracingEnabled() && isOpenTelemetrySupportedForFramework();
    }

    /**
     * Builds the incoming trace context from the span name, the propagator and the span
     * attributes, all from overridable hooks. The last argument tells the SDK whether the entry
     * point type is an MQ entry.
     */
    protected OtelTraceContextProvider provideOtelTraceContextProvider(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId, IBTContext btContext) {
        final String spanName          = provideSpanName(invokedObject, className, methodName, paramValues, transformationId, btContext);
        final OtelPropagator propagator = provideOtelPropagator(invokedObject, paramValues, btContext);
        return otelSdk.createOtelTraceContextProvider(spanName,
                propagator,
                provideSpanAttributes(invokedObject, paramValues, btContext),
                Collections.emptyList(),
                EntryExitPointTypeUtils.isEntryMQ(getEntryPointType()));
    }

    /**
     * Default adds no span attributes; subclasses can override to supply them.
     */
    protected List<OtelSpanAttribute> provideSpanAttributes(Object invokedObject, Object[] paramValues, IBTContext btContext) {
        return Collections.emptyList();
    }

    /**
     * Default has no propagator; the SDK calls receive null unless a subclass supplies one that
     * reads headers from the invocation.
     */
    protected OtelPropagator provideOtelPropagator(Object invokedObject, Object[] paramValues, IBTContext btContext) {
        return null;
    }

    /**
     * Picks the name in order: the BT's internal name if not empty, else its display name, else
     * "className:methodName". For example, with no current transaction on class Foo and method
     * service, the result is "Foo:service".
     */
    protected String provideSpanName(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId , IBTContext btContext) {
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        if (null != ctc && ctc.getTransaction() != null) {
            if (StringOperations.isNotEmpty(ctc.getTransaction().getInternalName())) {
                return ctc.getTransaction().getInternalName();
            }
            return ctc.getTransaction().getDisplayName();
        }
        return className + ":" + methodName;

    }

    /**
     * If this entry point interceptor is pending discovery (when accepting)
     */
    public boolean isBTPendingInitially() {
        return false;
    }

    /**
     * Records the cross-app breadcrumb before the real begin logic. If that logic created a
     * breadcrumb where none existed, the breadcrumb wraps the ownership state and is returned in
     * its place; onMethodEndTracked unwraps it and reports the downstream call as ended.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

        IBTContext btContext = txMonitor.getBTContext();
        CrossAppBreadCrumb priorCrossAppBreadCrumb = btContext.getCrossAppBreadCrumb();
        OtelParams otelParams = extractOtelParam(invokedObject, paramValues, btContext);
        Object returnObject = _onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId, otelParams);
        CrossAppBreadCrumb currentCrossAppBreadCrumb = btContext.getCrossAppBreadCrumb();
        // if this creates an AppBreadCrumb and there wasn't one there before
        if (currentCrossAppBreadCrumb != null && priorCrossAppBreadCrumb == null) {
            currentCrossAppBreadCrumb.setWrappedStateObject(returnObject);
            returnObject = currentCrossAppBreadCrumb;
        }
        return returnObject;
    }

    /**
     * Extracts baggage from the parent context before acceptance so the acceptor can use it
     * through OtelParams; returns OtelParams.EMPTY when OpenTelemetry is off for this interceptor.
     */
    private OtelParams extractOtelParam(Object invokedObject, Object[] paramValues, IBTContext btContext) {
        if (!isOpenTelemetryEnabled()) {
            return OtelParams.EMPTY;
        }
        OtelPropagator otelPropagator = provideOtelPropagator(invokedObject, paramValues, btContext);
        OtelContext parentContext = otelSdk.extractParentContext(otelPropagator);
        OtelBaggage baggage = otelSdk.extractBaggage(parentContext, otelPropagator);
        return new OtelParams(baggage);
    }

    /**
     * Core begin logic. It either continues an existing CTC or identifies and accepts a new one.
     * It then always runs transient BT, live mode and service endpoint discovery in the finally
     * block. It returns the ownership byte built from what this call created, or null if
     * acceptance reported success without leaving a CTC.
     */
    private Object _onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId, OtelParams otelParams) {
        boolean isTrace = logger.isTraceEnabled();
        boolean isDebug = logger.isDebugEnabled();

        IBTContext btContext = txMonitor.getBTContext();
        ICurrentRequestContext entryRequestContext = btContext.getCurrentRequestContext();
        ICurrentTransactionContext transactionContext = btContext.getCurrentTransaction();

        ICurrentRequestContext requestContext = entryRequestContext;
        IMatchPointPayload payload = null;
        ServiceEndPointADD serviceEndpointADD = null;
        boolean discoveredTransientBT = false;
        boolean discoveredLiveModeBT = false;
        boolean ownsCRC = false;
        boolean ownsCTC = false;

        // clear any orphaned exit calls before endTransaction is called, etc
        if (txMonitor.isIgnoreExitCallOnReEntry()) {
            popExitCallIfExists(transactionContext);
        }

        try {

            /*
            * check if this is a continuous transaction - the current thread already has a transaction context
            */
            if (transactionContext != null) {
                // With a CTC already on the thread this call is nested and never owns the
                // transaction; it only builds a payload to enrich an active snapshot.
                payload = processContinousTransaction(invokedObject, className, methodName, paramValues, transformationId, isTrace, btContext, transactionContext, payload);
            } else {

                /**
                 * check if the request context is usable, if it is not we remove it
                 */
                if(requestContext != null && (!isCRCUsable(requestContext, transformationId))) {
                	btContext.removeRequestContext();
                	((CurrentRequestContext)requestContext).orphanedCRCDeleted(CurrentRequestContext.PurgeReason.invalidAffinity);
                	requestContext = null;
                }


                if (isTxnToBeIdentified(requestContext, invokedObject, className, methodName, paramValues, transformationId)) {
                    if (isTrace) {
                        logger.trace("@@ TEP : Begin CTC Created ENV > " + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues) + "< CTC > " + transactionContext + "<");
                    }

                    // False marks the payload as built for transaction identification, unlike the
                    // finally block, which builds one for service endpoint detection.
                    boolean isServiceEndPoint = false;
                    payload = getPayLoad(btContext, invokedObject, className, methodName, paramValues, isServiceEndPoint, transformationId);

                    // Enabled downstream transaction detection, since this is an entry point.
                    // This may be disabled if we are at a leaf node down the stack of a transaction
                    txMonitor.enableDownstreamTransactionDetection();

                    // Captured before acceptance so a subordinate-call flag switched on by this
                    // acceptance can be told apart from one an outer context already set.
                    boolean outerContextOwnsCTC = btContext.isSubordinateCallCreatesTransaction();

                    boolean accept = acceptTransaction(payload, transformationId, isBTPendingInitially(), otelParams);

                    if (!accept) {
                        // but we still could have created a CRC that we are interested in
                        requestContext = btContext.getCurrentRequestContext();

                        if (requestContext != null && requestContext.isSetupForIdentification()) {
                            requestContext.setStartTimeStamp(ClockUtils.getCurrentTime()); // just setting the time stamp. The transaction however won't end here
                            requestContext.setTransactionOwner(this);
                        }

                        // The subordinate flag was turned on by this acceptance, so this
                        // interceptor takes the CTC ownership bit for that pending transaction.
                        if (btContext.isSubordinateCallCreatesTransaction() && !outerContextOwnsCTC) {
                            ownsCTC = true;
                        }

                    } else {
                        transactionContext = btContext.getCurrentTransaction();

                        // The finally block below still runs, but null is returned, so the end
                        // hook receives null and does nothing for this call.
                        if (transactionContext == null) {
                            logger.warn("acceptTransaction returned true, but transaction context is null!");
                            return null;
                        }

                        dotNetTransactionContextFlags(transactionContext, btContext);

                        // Stored so the end hook can release this payload through
                        // ctc.getOwnerMatchPointPayload() once the transaction is over.
                        transactionContext.setOwnerMatchPointPayload(payload);

                        setBtIdInCrossAppBreadCrumb(btContext, transactionContext);

                        if (isDebug) {
                            logger.debug("Transaction begin for [" + transactionContext.getTransactionName() + "]");
                        }

                        transactionContext.getDataHandler().initTransaction(this);

                        requestContext = btContext.getCurrentRequestContext();

                        initializeRequestGuid(transactionContext);

                        // If we got here we own the current Transaction Context
                        if (needSnapshot(transformationId)) {
                            // Read before onTransactionStart so that, if the originating tier
                            // asked for a snapshot but none was created here, a snapshot debug
                            // event is still sent when listeners exist.
                            boolean requestSnapshotByOriginatingTier = transactionContext.isSnapshotEnabled();

                            // default root node for EPI is fast interceptor root node
                            txMonitor.onTransactionStart(transactionContext, getRootNodeDefinition());

                            if (transactionContext.isSnapshotEnabled() && transactionContext.getSnapshot() != null) {
                                addDisplayNameForSnapshot(btContext, className, payload);

                                if (AgentDebugEventSender.hasSnapshotListeners) {
                                    txMonitor.getSnapshotService().sendSnapshotDebugEvent();
                                }
                            } else if (requestSnapshotByOriginatingTier && AgentDebugEventSender.hasSnapshotListeners) {
                                txMonitor.getSnapshotService().sendSnapshotDebugEvent();
                            }

                            addCustomDataForSnapshotAndAnalytics(btContext, payload, transactionContext.isSnapshotEnabled());

                        }

                        if (isDebug) {
                            logBTName(btContext, className, methodName, false);
                        }

                        // From here the end hook ends, reports and removes this transaction.
                        ownsCTC = true;

                        // Keeps the last caller link for reportMetrics; for example, a caller list
                        // of size 3 stores the element at index 2.
                        if((EntryExitPointTypeUtils.isEntryMQ(getEntryPointType()) || transactionContext.isDoNotResolve()) && !transactionContext.getCallerComponentList().isEmpty()) {
                            int callerComponentListSize = transactionContext.getCallerComponentList().size();
                            lastComponentLinkThreadLocal.set(transactionContext.getCallerComponentList().get(callerComponentListSize - 1));
                        }
                        // The span is created last, after acceptance, so provideSpanName can use
                        // the accepted BT's name.
                        createSpan(invokedObject, className, methodName, paramValues, transformationId, btContext);
                    }
                }
            }
        } catch (Throwable e) {
            // Logs and ends whatever transaction context the local variable holds, then removes
            // the transaction from the thread, so a failed begin does not leave a half-built
            // transaction behind.
            logException(invokedObject, className, methodName, paramValues, isDebug, transactionContext, "onMethodBeginTracked", e, logger);

            handleExceptionEndTransaction(transactionContext, e);
        } finally {

            try {
                // Runs whether identification succeeded, was skipped or threw; a discovery flag
                // also counts as set when the BT context is already set up for that kind of
                // identification.
                discoveredTransientBT = identifyTransientBT(invokedObject, className, methodName, paramValues, transformationId);

                if(btContext.isSetupForTransientBTIdentification()) {
                    discoveredTransientBT = true;
                }

                discoveredLiveModeBT = identifyLiveModeTransientBT(invokedObject, className, methodName, paramValues, transformationId);

                if(btContext.isSetupForLiveModeBTIdentification()) {
                    discoveredLiveModeBT = true;
                }

                IEntryPointDelegate entryPointDelegate = TransactionMonitoringService.getEntryPointDelegate(getEntryPointType());
                // Reuses the payload built during identification, otherwise builds one flagged for
                // service endpoint detection; it stays null when the invoked object is null.
                if (payload == null) {
                    payload = getPayLoad(btContext, invokedObject, className, methodName, paramValues, true, transformationId);
                }


                // Service end point detection
                if (shouldDiscoverServiceEndPoint(transformationId)) {
                    serviceEndpointADD = getTransactionAcceptor().acceptAndIdentifyServiceEndPoint(btContext, transactionContext, invokedObject, className, methodName, paramValues, transformationId, txMonitor, entryPointDelegate, payload);

                    // check if we were able to find a SEP and push it on the current request context
                    if (serviceEndpointADD != null) {

                        // within a local segment the SEP is associated with the owning transaction, nested ones are ignored
                        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();

                        // Inside a local segment the endpoint is attached to the owning
                        // transaction only when this call owns the CTC, and it is never pushed on
                        // the CRC, so the end hook sees no endpoint bit for it.
                        if (ctc instanceof LocalSegmentContext) {
                            if(ownsCTC) {
                                ((LocalSegmentContext)ctc).txn().associateServiceEndpoint(serviceEndpointADD);
                            } else {
                                nestedSEPsLogger.warn("Ignoring nested SEP " + serviceEndpointADD.getServiceEndpoint());
                            }
                            // for nested SEP's we should not push the SEP on the CRC
                            serviceEndpointADD = null;
                        } else {
                            btContext.pushServiceEndPoint(serviceEndpointADD);
                        }
                    }
                }

            } catch (Throwable t) {
                logger.error("Exception detected: ", t);
            } finally {
                // A payload marked for release at the enclosing transaction's end is kept; any
                // other payload is released here even when the call is returning.
                if (payload != null && !payload.shouldReleaseOnEnclosingTransactionEnd()) {
                    // Release the payload
                    btContext.releasePayload(payload);
                }
            }

            // A CRC that differs from the one seen on entry was created during this call, so this
            // interceptor owns it and must remove it at the end.
            if (entryRequestContext != btContext.getCurrentRequestContext()) {
                ownsCRC = true;
            }
        }

        // The five discovery and ownership results are packed into the byte that
        // onMethodEndTracked decodes.
        boolean discoveredSEP = serviceEndpointADD != null;
        return InterceptorStateUtils.calculateState(discoveredSEP, discoveredTransientBT, discoveredLiveModeBT,
                ownsCRC,
                ownsCTC);
    }

    /**
     * Returns the payload unchanged (null from the caller) unless the active transaction has a
     * snapshot enabled, in which case a payload is built and used for the snapshot display name
     * and custom data.
     */
    private IMatchPointPayload processContinousTransaction(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId, boolean isTrace, IBTContext btContext, ICurrentTransactionContext transactionContext, IMatchPointPayload payload) {
        if (isTrace) {
            logger.trace("TEP : Nested Begin ENV > " + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues) + "< CTC > " + transactionContext + "<");
        }

        // check for snapshot, if there is one, add call stack info to this continuous transaction being started
        if (transactionContext.isSnapshotEnabled()) {
            boolean isServiceEndPoint = false;
            payload = getPayLoad(btContext, invokedObject, className, methodName, paramValues, isServiceEndPoint, transformationId);

            if (payload != null) {
                addDisplayNameForSnapshot(btContext, className, payload);

                addCustomDataForSnapshotAndAnalytics(btContext, payload, true);
            }
        }
        return payload;
    }

    /**
     * Called after acceptance so the GUID exists on the context before downstream work needs it.
     */
    public void initializeRequestGuid(ICurrentTransactionContext transactionContext) {
        // fetching the request guid initializes it on the transaction context
        transactionContext.getRequestGUID();
    }

    /**
     * Starts the incoming span from the provided trace context; the singularityheader baggage
     * entry is read only for debug logging and may be absent, giving null.
     */
    private void createSpan(Object invokedObject, String className, String methodName,
                            Object[] paramValues, int transformationId, IBTContext btContext) {
        if (!isOpenTelemetryEnabled()) {
            return;
        }
        final OtelTraceContextProvider contextProvider = provideOtelTraceContextProvider(invokedObject, className, methodName, paramValues, transformationId, btContext);
        OtelSpan otelSpan = otelSdk.createIncomingSpan(contextProvider);
        OtelBaggageEntry entry = otelSpan.getBaggageEntry("singularityheader");
        String singularityheader = entry != null ? entry.getValue() : null;
        logger.debugParams("OtelBaggageEntry containing singularityheader={}", new Object[]{singularityheader});

    }

    /**
     * Chooses how to close the span: pop it for async transactions when async2 ART is enabled, end
     * a consumer span for MQ entries, otherwise end a server span. It is called for every owned
     * transaction end, without an enabled check.
     */
    private void endSpan(ICurrentTransactionContext ctc) {
        if(ctc.isAsyncTransaction() && asyncConfiguration.isEnableAsync2ART()){
            otelSdk.popSpan();
        }
        else if (EntryExitPointTypeUtils.isEntryMQ(getEntryPointType())) {
            otelSdk.endConsumerSpan();
        } else {
            otelSdk.endServerSpan();
        }
    }

    /**
     * Copies the call-graph root node settings from the BT context to the accepted transaction,
     * only when the agent runs for .NET.
     */
    private void dotNetTransactionContextFlags(ICurrentTransactionContext transactionContext, IBTContext btContext) {
        if (agentProperties.isDotNet()) {
            transactionContext.setRequiresAsyncRootNodeInCallGraph(btContext.isRequiresAsyncRootNodeInCallGraph());
            transactionContext.setClassNameAnchorForCustomRootNodeInCallGraph(btContext.getClassNameAnchorForCustomRootNodeInCallGraph());
            transactionContext.setMethodNameAnchorForCustomRootNodeInCallGraph(btContext.getMethodNameAnchorForCustomRootNodeInCallGraph());
        }
    }

    /**
     * Returns true only when a transient BT discovery session has an enabled match point config
     * for this entry point type and the acceptor names a transient BT for the payload. It returns
     * false when there is no event manager, the thread is already inside a transient BT, or there
     * is no config or no payload.
     */
    private boolean identifyTransientBT(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        AgentTransientEventManager agentTransientEventManager = LifeCycleManager.getAgentTransientEventManager();
        if(agentTransientEventManager == null) {
            return false;
        }

        IBTContext btContext = txMonitor.getBTContext();
        if(btContext.isInsideTransientBT()) {
            return false;
        }

        ITransientBTDiscoveryOperationsHandler transientBTDiscoveryOperationsHandler = agentTransientEventManager.getTransientBTDiscoveryOperationsHandler();
        TransientBTDiscoveryConfig config = transientBTDiscoveryOperationsHandler.getTransientBTDiscoveryConfig();

        if(null == config) {
            // No Transient Session of BT mode. Avoid creation of IMatchPointPayload etc. and exit.
            return false;
        }

        Map<String, TransactionMatchPointConfig> configMap = config.getConfigMap();

        TransactionMatchPointConfig transactionMatchPointConfig = null;
        if (null != configMap) {
            // The config map is keyed by the entry point type string returned by
            // getEntryPointType().
            transactionMatchPointConfig = configMap.get(getEntryPointType());
        }

        if(null != transactionMatchPointConfig) {
            if (!transactionMatchPointConfig.isEnabled()) {
                return false;
            }

            boolean isServiceEndPoint = false;
            IMatchPointPayload matchPointPayload = getPayLoad(btContext, invokedObject, className, methodName, paramValues, isServiceEndPoint, transformationId);
            if(null != matchPointPayload) {
                // Servlet payloads are flagged as transient BT requests before acceptance, and
                // that flag is passed on when the BT is reported.
                boolean isServletRequest = matchPointPayload instanceof ServletRequest;
                if(isServletRequest) {
                    ((ServletRequest) matchPointPayload).setTransientBTRequest(true);
                }

                String transientBTName = getTransactionAcceptor().acceptAndIdentifyTransientBT(matchPointPayload, transformationId, new TransientConfigHolder(transactionMatchPointConfig), false);

                if (logger.isDebugEnabled()) {
                    logger.debug("TransientBTName = " + transientBTName);
                }
                if(null != transientBTName) {
                    TransientBTUtil.reportTransientBT(transientBTName, logger, getEntryPointType(), isServletRequest,
                                                        matchPointPayload, txMonitor, agentProperties, transientBTDiscoveryOperationsHandler);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true when the live mode handler, which is waiting for a callback for this entry
     * point type, handles the introspection event. It returns false when there is no event
     * manager, no live mode handler, no wait for this type or no payload.
     */
    protected boolean identifyLiveModeTransientBT(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        AgentTransientEventManager agentTransientEventManager = LifeCycleManager.getAgentTransientEventManager();
        // Like identifyTransientBT, a missing AgentTransientEventManager means nothing to identify.
        if(agentTransientEventManager == null) {
            return false;
        }
        ITransientSessionOperationsHandler transientSessionOperationsHandler = agentTransientEventManager.getOperationsHandler(TransientOperationConstants.SESSION_TYPE.LIVE_MODE);
        if(transientSessionOperationsHandler == null) {
            return false;
        }
        // The handler registered for the live mode session type is cast to the concrete live mode
        // handler, which offers the waiting and introspection calls.
        LiveModeOperationsHandler liveModeOperationsHandler = (LiveModeOperationsHandler)transientSessionOperationsHandler;

        String entryPointType = getEntryPointType();

        if(!liveModeOperationsHandler.isWaitingForCallback(entryPointType)) {
            return false;
        }

        IBTContext btContext = txMonitor.getBTContext();

        boolean isServiceEndPoint = false;
        IMatchPointPayload matchPointPayload = getPayLoad(btContext, invokedObject, className, methodName, paramValues, false, transformationId);

        ITransactionAcceptor transactionAcceptor = getTransactionAcceptor();

        if(null == matchPointPayload) {
            return false;
        }

        return liveModeOperationsHandler.handleIntrospectionEvent(invokedObject, paramValues, entryPointType, matchPointPayload, transactionAcceptor, transformationId);
    }

    /**
     * Writes the accepted BT id into the breadcrumb as its downstream BT id, as a string; an id of
     * 0 is skipped. For example, id 42 becomes "42".
     */
    private void setBtIdInCrossAppBreadCrumb(IBTContext btContext, ICurrentTransactionContext transactionContext) {
        CrossAppBreadCrumb breadCrumb = btContext.getCrossAppBreadCrumb();
        if (breadCrumb != null) {
            long btid = transactionContext.getTransaction().getId();
            if (btid != 0) {
                breadCrumb.setDownstreamBTid(Long.toString(btid));
            }
        }
    }

    /*
    * handles the exception case, and ends a transaction.
    */
    private void handleExceptionEndTransaction(ICurrentTransactionContext transactionContext, Throwable e) {
        try {

            if (transactionContext != null) {
                synchronized (transactionContext) {
                    transactionContext.setTransactionEnded(true);
                }

                if (transactionContext.isSnapshotEnabled()) {
                    Snapshot snapshot = transactionContext.getSnapshot();
                    if (snapshot != null) {
                        snapshot.forceAbort();
                    }
                }
            }

            txMonitor.removeTransaction();

        } catch (Exception removeError) {
            logger.error("Error removing transaction", e);
        }
    }

    /**
     * Override this to return false when you don't need to take snapshot for a
     * found transaction.
     * Default is true.
     */
    protected boolean needSnapshot(int transformationId) {
        return true;
    }


    /**
     * Only when a CTC is already on the thread: the servlet request is marked to be released when
     * the enclosing transaction ends, and so is the CRC. The owner's end hook later releases and
     * removes them.
     */
    protected void checkIfServletRequestAndCRCShouldBeRemovedOnEnclosingTransactionEnd(boolean servletRequestSetOnCRC, ServletRequest servletRequest, ICurrentRequestContext requestContext) {
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        if (null != ctc) {
            servletRequest.setReleaseOnEnclosingTransactionEnd(servletRequestSetOnCRC);
            if(null != requestContext) {
                requestContext.setReleaseOnEnclosingTransactionEnd(true);
            }
        }
    }


    /**
     * Unwraps a state wrapped by the begin hook before decoding it. Only after the core end logic
     * has run does it report the downstream call as ended for a breadcrumb state.
     */
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        Object statePassedToInterceptor = state;
        if (state instanceof IInterceptorStateObjectWrapper) {
            statePassedToInterceptor = ((IInterceptorStateObjectWrapper) state).getWrappedStateObject();
        }
        _onMethodEndTracked(statePassedToInterceptor, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
        if (state instanceof CrossAppBreadCrumb) {
            txMonitor.getCrossAppMetricReporter().reportDownstreamCallEnded();
        }
    }

    private void _onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Null or a non-Byte state, for example the null returned when acceptance left no CTC,
        // means nothing was owned and nothing is ended.
        if (state == null || !(state instanceof Byte)) return;

        byte _state = (Byte)state;

        // if we own a service endpoint, end it
        boolean isOwnerOfServiceEndpoint = (_state & 4) == 4;
        if(isOwnerOfServiceEndpoint) {
            boolean errorOccurred = false;

            if (thrownException != null) {
                IErrorObject errorObject = ErrorObjectFactory.getErrorObject(thrownException, null);
                if (errorObject != null) {
                    errorOccurred = errorObject.isTransactionError();
                }
            }

            IServiceEndpointDetector serviceEndpointDelegate = getTransactionAcceptor().getServiceEndpointDelegate();
            serviceEndpointDelegate.endServiceEndpoint(errorOccurred);
        }

        // if we own a transient BT in this case, end it.
        if((_state & 8) == 8) {
            IBTContext btContext = txMonitor.getBTContext();
            endTransientBT(btContext);
        }

        // if we own a live mode BT in this case, end it.
        if((_state & 0x10) == 16) {
            IBTContext btContext = txMonitor.getBTContext();
            endLiveModeBT(btContext);
        }

        // for now we do not want anything more to happen if we didn't own the CRC or CTC.
        if((_state & INTERCEPTOR_OWNS_CRC_OR_CTC) == 0) {
            return;
        }

        IBTContext btContext = txMonitor.getBTContext();
        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        ICurrentRequestContext crc = btContext.getCurrentRequestContext();

        boolean ownsRequestContext = false;
        boolean isOwnerOfTransaction = false;
        // Same value as _state; ownership also needs the matching context to still be on the
        // thread, so a removed CRC or CTC clears that flag.
        byte contextOwnership = (Byte) state;

        if (crc != null && (contextOwnership & 1) > 0) {
            ownsRequestContext = true;
        }
        if (ctc != null && (contextOwnership & 2) > 0) {
            isOwnerOfTransaction = true;
        }
        try {

            // An invalidated or missing CTC is not ended; only a thrown exception is reported as
            // an error.
            if (ctc != null && !ctc.isInvalidated()) {

                if (logger.isTraceEnabled()) {
                    logger.trace("TEP : End Env > " + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues) + "< CTC > " + ctc + "<, isOwnerOfTransaction [" + isOwnerOfTransaction +
                            "],                                                                    ownsRequestContext [" + ownsRequestContext + "]");
                }

                // Order matters: the span closes first, then endTransaction finishes the snapshot
                // and segment before metrics are reported. Async segment handling is skipped for
                // local segments, and the context is deactivated last.
                if (isOwnerOfTransaction) {
                    endSpan(ctc);
                    endTransaction(btContext, ctc, crc, thrownException);
                    reportMetrics(ctc, crc);
                    if (!(ctc instanceof LocalSegmentContext)) {
                        boolean asyncSegmentEnded = endAsyncSegment(ctc);
                        reportAsyncSegmentMetrics(ctc, asyncSegmentEnded);
                    }
                    ctc.setActiveTransaction(false);
                }
            } else {
                if (thrownException != null) {
                    txMonitor.getErrorMonitor().reportError(ErrorObjectFactory.getErrorObject(thrownException, null));
                }
            }


        } catch (Throwable e) {
            logException(invokedObject, className, methodName, paramValues, logger.isDebugEnabled(), ctc, "onMethodEndTracked", e, logger);

        } finally {

            // Cleanup runs even if ending threw, and only for a call that owns the CTC or CRC.
            if (isOwnerOfTransaction || ownsRequestContext) {
                // Deferred exit call metrics need both contexts, so they are reported before the
                // transaction and CRC are removed.
                processExitCallMetricsInRequestContext(ctc, crc, isOwnerOfTransaction, ownsRequestContext);

                boolean releasePayload = true;

                if (isOwnerOfTransaction) {
                    txMonitor.removeTransaction(ownsRequestContext);
                }

                // if we own the CTC then we own the contents and must dispose of them.
                // there are currently two objects that are disposed of here. The ICurrentPayload and the ServletRequest if it is incomplete
                if (btContext != null && ctc != null && isOwnerOfTransaction) {
                    txMonitor.getIdManager().removeTransaction(ctc);

                    // A start-of-async CTC also keeps its servlet request here and on the owned
                    // CRC below, since releasePayload gates those releases too.
                    if(ctc.isStartOfAsync()) {
                        // if this started async, we should not remove the payload
                        releasePayload = false;
                    }

                    if (releasePayload) {
                        btContext.releasePayload(ctc.getOwnerMatchPointPayload());
                    }

                    // The CRC is read again after removeTransaction because it may no longer be
                    // the one captured at the top of this method.
                    ICurrentRequestContext requestContext = btContext.getCurrentRequestContext();
                    if (null != requestContext) {
                        ServletRequest servletRequest = requestContext.getServletRequest();
                        if (releasePayload && null != servletRequest && servletRequest.shouldReleaseOnEnclosingTransactionEnd()) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Releasing Servlet Request [" + servletRequest + "] inside enclosing transaction [" + ctc + "]");
                            }
                            btContext.releasePayload(servletRequest);
                            requestContext.setServletRequest(null);
                        }

                        if (requestContext.isShouldReleaseOnEnclosingTransactionEnd()) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Removing CRC [" + requestContext + "] inside enclosing transaction [" + ctc + "]");
                            }
                            btContext.removeRequestContext();
                        }
                    }

                }

                // if we own the CRC then we own the contents and must dispose of them.
                if (crc != null && ownsRequestContext) {
                    if (releasePayload && crc.getServletRequest() != null) {
                        btContext.releasePayload(crc.getServletRequest());
                    }
                    // Resetting the subordinate flag stops a later call on this thread from taking
                    // CTC ownership for a pending transaction that belonged to this CRC.
                    btContext.setSubordinateCallCreatesTransaction(false);
                }

                // without a snapshot, hand the exit calls to the top backends processor
                if (ctc == null || !ctc.isSnapshotEnabled()) {
                    // The CTC is used whenever present, even if only the CRC is owned; the CRC is
                    // used only when there is no CTC and this call owns it.
                    IRequestDataStore rds = null;
                    if (ctc != null) {
                        rds = ctc;
                    } else if (ownsRequestContext) {
                        rds = crc;
                    }

                    if (rds != null) {
                        Object[] exitCalls;
                        exitCalls = rds.getExitCallsForBackendMonitoring();
                        topBackendsProcessor.process(exitCalls);
                    }
                }

                // dispose of the CRC you start from. Matching with the above calls is important.
                if (ownsRequestContext) {
                    btContext.removeRequestContext();
                }
            }
        }
    }

    /**
     * Ending the transient BT and the live mode BT is left to the BT context.
     */
    private void endTransientBT(IBTContext btContext) {
        btContext.endTransientBT();
    }

    private void endLiveModeBT(IBTContext btContext) {
        btContext.endLiveModeBT();
    }

    /**
     * Finishes the snapshot, ends the segment, handles errors and, unless the transaction starts
     * async work, feeds EUM, analytics and snapshot end handling. btId stays -1 when no BT is
     * attached and is passed on for sampled error snapshots.
     */
    private void endTransaction(IBTContext btContext, ICurrentTransactionContext context, ICurrentRequestContext crc, Throwable thrownException) {

        IAnalyticsCollector analyticsCollector = btContext.getAnalyticsCollector();

        AgentBusinessTransaction businessTransaction = context.getTransaction();

        long btId = -1;
        if (businessTransaction != null) {
            btId = businessTransaction.getId();
        }

        // Heap counts, snapshot preparation, the EUM snapshot notice and the ended flag are done
        // under the context lock, the same lock the exception path takes to mark the context
        // ended.
        synchronized (context) {
            if (AHeapCounter.currentHeapCounter.isEnabled()) {
                getHeapAllocationData(context);
            }
            if (context.isSnapshotEnabled()) {
                Snapshot snapshot = context.getSnapshot();
                if (snapshot != null) {
                    snapshot.prepareFinishSnapshot();
                    // add property showing object allocation
                    if (AHeapCounter.currentHeapCounter.isEnabled()) {
                        snapshot.addToProperty("Object Allocations", Long.toString(context.getNumberOfHeapAllocations()));
                    }
                }
                if (snapshot != null && context.getEUMContext() != null) {
                    context.getEUMContext().notifySnapshotTaken(snapshot.getPolicy(), true);
                }
            }

            context.setTransactionEnded(true);
        }

        if (thrownException != null) {

            IErrorObject errorObject = ErrorObjectFactory.getErrorObject(thrownException, null);
            txMonitor.getErrorMonitor().reportError(errorObject);
        }

        // The segment ends for local segments, for synchronous transactions, and for registered
        // async continuations that did not start the async work.
        if (context instanceof LocalSegmentContext || !context.isAsyncTransaction() || (!context.isStartOfAsync() && context.isRegistered())) {
            context.endSegment(crc);
        }


        // Read after endSegment so the total time includes the closed segment; it is passed to EUM
        // at BT end.
        int timeTaken = context.getTotalTime();

        // A transaction with errors but no snapshot may get one here for the sampled error. If it
        // does, saved exit calls are replayed into it and EUM is told about an uncaught exception
        // when the method threw.
        if (!context.isSnapshotEnabled() && context.getErrors() != null) {
            txMonitor.startSnapshotForSampledError(context, btId);

            if (context.isSnapshotEnabled()) {
                context.getSnapshot().processSavedExitCalls(context);

                if (thrownException != null) {
                    EUMContext eumContext = context.getEUMContext();
                    if (eumContext != null) {
                        eumContext.notifyUncaughtExceptionFromBTEntryPoint();
                    }
                }

            }
        }

        // A start-of-async transaction only stops resource monitoring and pauses call stack
        // sampling; EUM, analytics and snapshot end handling are not done here for it.
        if (context.isStartOfAsync()){
            if (context.isRegistered()) {
                context.getDataHandler().getResourceHandler().stopResourceMonitoring();
                logger.debug("Resource monitoring stopped for this ctc with startOfAsync = true");
            }
            if (context.isSnapshotEnabled()) {
                context.getSnapshot().pauseCallStackSampling();
            }
        } else {
            // adding EUM context data to analytics collector - it will be sent to Analytics service
            if (AgentEUMConfiguration.getInstance().isEnabled()) {
                analyticsCollector.addEumContext(btContext.getEUMContext());
                btContext.getEUMContext().notifyBTEnd(timeTaken);
            }

            if (analyticsCollector.isEnabled() && txMonitor.shouldReportToAnalytics(context)) {

                // Data gatherers run only when analytics is enabled and the monitor says this
                // transaction should be reported.
                List<IRequestDataGatherer> dataGatherers = csdProcessorHelper.createAndRunDataGatherers(context, crc, analyticsCollector, businessTransaction);

                // stash it on the context so a snapshot for this request can find it later
                context.setDataGatherers(dataGatherers);
            }

            // snapshot stops and is ready at this point
            if (context.isSnapshotEnabled()) {
                // Custom data is filled in before onTransactionEnd completes the snapshot.
                txMonitor.fillSnapshotWithCSD(context, crc);
                txMonitor.onTransactionEnd(context);
            }
        }

        logger.debugParams("Transaction end for [{}], timeTaken [{}]", new Object[]{context.getTransactionName(), context.getTotalTime()});
    }

    /**
     * Reports the segment under the same async condition as endSegment, without the local segment
     * case. For MQ or do-not-resolve continuations it then adds an incoming call occurrence from
     * the caller link saved by the begin hook.
     */
    private void reportMetrics(ICurrentTransactionContext context, ICurrentRequestContext crc) {
        if ((!context.isAsyncTransaction()) || (!context.isStartOfAsync() && context.isRegistered())) {
            context.reportSegmentUnlessInExecutorMode();
        }
        // report the incoming call from the last caller component
        if(context.isContinuingTransaction() && (EntryExitPointTypeUtils.isEntryMQ(getEntryPointType()) || context.isDoNotResolve())) {
            ComponentLink lastComponentLink = null;
            try {
                lastComponentLink = lastComponentLinkThreadLocal.get();
            } catch (Exception e) {
                logger.warn("Getting the lastComponentLink caused an exception");
            } finally {
                // The thread-local is removed even when reading fails, so a link from this
                // transaction is not reused by the next one on this thread.
                lastComponentLinkThreadLocal.remove();
            }
            if(lastComponentLink != null) {
                txMonitor.getComponentMetricReporter().addToIncomingCallOccurrence(lastComponentLink.getFromComponentID(), context.getCallerComponentList(), lastComponentLink.getExitPointType(), lastComponentLink.getExitPointSubType());
            }
        }
        logger.debugParams("Reported transaction data for [{}]", new Object[]{context.getTransactionName()});
    }

    /**
     * Returns whether the async reporter ended the segment, or false when the context has no
     * identification context.
     */
    private boolean endAsyncSegment(ICurrentTransactionContext context) {

        TransactionIdentificationContext tic = context.getTransactionIdentificationContext();
        if (tic != null) {
            return(txMonitor.getAsyncMetricReporter().endAsyncSegment(tic));
        }
        return(false);
    }

    /**
     * Passes the result of endAsyncSegment on to the async metric reporter; nothing is reported
     * without an identification context.
     */
    private void reportAsyncSegmentMetrics(ICurrentTransactionContext context, boolean segmentEnded) {
        TransactionIdentificationContext tic = context.getTransactionIdentificationContext();
        if (tic != null) {
            txMonitor.getAsyncMetricReporter().reportAsyncSegmentMetrics(tic, segmentEnded);
        }
    }


    /**
     * Stores this thread's allocation count on the context; in SLOW mode the thread's full
     * allocation counts also go to the tracer, when a controller and tracer exist.
     */
    private void getHeapAllocationData(ICurrentTransactionContext context) {
        context.setNumberOfHeapAllocations(AHeapCounter.currentHeapCounter.getForCurrentThread());

        if (AHeapCounter.currentHeapCounter.getCurrentMode() == AHeapCounter.Mode.SLOW) {
            IHeapCountController heapCountController = TransactionMonitoringService.getHeapCountController();
            if (heapCountController != null) {
                IHeapAllocationTracer heapAllocationTracer = heapCountController.getHeapAllocationTracer();
                if (heapAllocationTracer != null) {
                    heapAllocationTracer.setAllAllocationCountsAtTransactionEnd(context, AHeapCounter.currentHeapCounter.getAllAllocationCountsForCurrentThread());
                }
            }
        }
    }

    /**
     * When both the CTC is owned and present, deferred exit call metrics are reported first and
     * query timings after them. Saved exit calls are cleared whenever a CRC exists, even if only
     * the CRC is owned.
     */
    private void processExitCallMetricsInRequestContext(ICurrentTransactionContext context, ICurrentRequestContext crc, boolean ownsCTC, boolean ownsCRC) {
        if (crc != null) {
            if (ownsCTC && context != null) {

                List<CurrentExitCall> exitCalls = crc.getSavedExitCalls();

                if (exitCalls != null) {
                    // there could be some exit calls waiting here for deferred metrics if they were made after the end of this transaction
                    for (CurrentExitCall exitCall : exitCalls) {
                        DeferredExitCallMetric metric = exitCall.getDeferredExitCallMetric();
                        if (metric != null) {
                            ATransactionExitPointInterceptor.reportTimeTaken(context, metric);
                        }
                    }
                }

                // this can still be called regardless even if there is no deferred metrics waiting
                // idea is to reportTimeTaken first for all exit calls, then report MATQ at Transaction Entry Point
                ATransactionExitPointInterceptor.reportTimeTakenForQueries(crc);
            }
            crc.setSavedExitCalls(null);
        }

    }

    /**
     * The acceptor comes from the delegate registered for this interceptor's entry point type.
     */
    protected ITransactionAcceptor getTransactionAcceptor() {
        IEntryPointDelegate entryPointDelegate = TransactionMonitoringService.getEntryPointDelegate(getEntryPointType());
        ITransactionAcceptor txAcceptor = entryPointDelegate.getTransactionAcceptor();
        return txAcceptor;
    }

    /**
     * A null payload is never accepted. A pending BT goes through pending acceptance, otherwise
     * normal acceptance, and both receive the entry point delegate and the OpenTelemetry params.
     */
    protected boolean acceptTransaction(IMatchPointPayload matchPointPayload, int transformationId, boolean isPendingBT, OtelParams otelParams) {

        if(matchPointPayload == null) {
            return false;
        }

        ITransactionAcceptor txAcceptor = getTransactionAcceptor();
        if(isPendingBT) {
            return txAcceptor.acceptAndIdentifyPendingTransaction(matchPointPayload, transformationId, TransactionMonitoringService.getEntryPointDelegate(getEntryPointType()), otelParams);
        } else {
            return txAcceptor.acceptAndIdentifyTransaction(matchPointPayload, transformationId, TransactionMonitoringService.getEntryPointDelegate(getEntryPointType()), otelParams);
        }
    }

    /**
     * A null invoked object yields no payload. Otherwise the subclass builds the payload and
     * afterInitPayLoad runs, even when that payload is null.
     */
    public IMatchPointPayload getPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, boolean isServiceEndPoint, int transformationId) {
        if (invokedObject == null) {
            return null;
        }

        IMatchPointPayload payload = initPayLoad(btContext, invokedObject, className, methodName, paramValues, transformationId);

        // Common Setup for all PayLoads
        afterInitPayLoad(payload, btContext, invokedObject, className, methodName, paramValues, isServiceEndPoint);
        return payload;
    }

    /**
     * determines if the interceptor should bother finding txs
     */
    protected boolean isTxnToBeIdentified(ICurrentRequestContext requestContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

        if (!TransactionDiscoveryUtils.isAgentEnabled(txMonitor)) {
            if (logger.isTraceEnabled()) {
                logger.trace("Transaction will not be monitored, config channel not initialized");
            }
            return false;
        }

        // if we are paused, don't do anything, also stop identifying tx from downstream
        if (txMonitor.isPaused()) {
            txMonitor.disableDownstreamTransactionDetection();
            if (logger.isTraceEnabled()) {
                logger.trace("Transaction monitoring is paused. Will disable all downstream tx detection.");
            }
            return false;
        }

        if (!TransactionDiscoveryUtils.isAgentRegistered(txMonitor)) {
            txMonitor.disableDownstreamTransactionDetection();
            if (logger.isTraceEnabled()) {
                logger.trace("Agent is not registered, will not monitor tx. Will disable all downstream tx detection.");
            }
            return false;
        }


        // discovery rules checks
        if (!isTransactionDetectionEnabled()) {
            if (!isCorrelationHeaderFound(invokedObject, className, methodName, paramValues)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Transaction will not be identified, as entry point of type [" + getEntryPointType() + "] is turned off/discovery is off and no custom rules to match");
                }
                return false;
            }
        }

        if (TransactionDiscoveryUtils.isCorrelationDisabled(requestContext)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Transaction will not be monitored, as correlation was disabled for this request");
            }
            return false;
        }

        if (isThisInvocationAServiceEndPoint(transformationId)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Transaction will not be monitored, as this is a service end point invocation");
            }
            return false;
        }

        // Subclasses override this to skip identification for transient BT invocations; the
        // default never skips.
        if (isThisInvocationATransientBT(transformationId)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Transaction will not be monitored, as this is a service end point invocation");
            }
            return false;
        }

        return true;
    }

    /**
     * The default treats no invocation as a service endpoint, so identification proceeds.
     */
    protected boolean isThisInvocationAServiceEndPoint(int transformationId) {
        return false;
    }


    protected boolean isThisInvocationATransientBT(int transformationId) {
        return false;
    }


    /**
     * The default reports no correlation header, so disabled detection always blocks
     * identification.
     */
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        return false;
    }

    /**
     * Detection is enabled unless the delegate for this entry point type reports it disabled.
     */
    protected boolean isTransactionDetectionEnabled() {
        IEntryPointDelegate delegate = TransactionMonitoringService.getEntryPointDelegate(getEntryPointType());
        return !delegate.isTransactionDetectionDisabled();
    }

    /**
     * Root node passed to onTransactionStart; subclasses can override it.
     */
    protected RootNode getRootNodeDefinition() {
        return RootNode.FAST_INTERCEPTOR_ROOT_NODE;
    }


    /**
     * Subclasses build the match point payload and may return null, which callers treat as nothing
     * to accept or discover.
     */
    protected abstract IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId);

    protected void afterInitPayLoad(IMatchPointPayload matchPointPayload,
                                    IBTContext btContext,
                                    Object invokedObject,
                                    String className,
                                    String methodName,
                                    Object[] paramValues,
                                    boolean isServiceEndpoint) {
        //Null implementation
    }


    /**
     * The default tries service endpoint discovery for every transformation.
     */
    protected boolean shouldDiscoverServiceEndPoint(int transformationId) {
        return true;
    }

    /**
     * Key used to look up the entry point delegate and the transient BT config, and to check for
     * MQ entries.
     */
    public abstract String getEntryPointType();

    protected abstract void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload);

    protected void addCustomDataForSnapshotAndAnalytics(IBTContext btContext, IMatchPointPayload payload, boolean snapshotEnabled) {
        // Null Implementation
    }

    /**
     * Debug logging of the identified BT, with a stack summary at trace level; the begin path
     * always passes false for request context ownership.
     */
    private void logBTName(IBTContext btContext, String className, String methodName, boolean ownsRequestContext) {
        if (logger.isTraceEnabled()) {
            String stackSummary = ThreadUtil.getStackSummary(Thread.currentThread());
            logger.trace("Thread Trace for identification \n" + stackSummary);
        }

        AgentBusinessTransaction bt = btContext.getCurrentTransaction().getTransaction();
        try {
            if (bt != null) {
                logger.debug("In TEP : BT '" + bt + "' identified for class " + className + "." + methodName +
                        ",  ownsRequestContext [" + ownsRequestContext + "], " + btContext.getCurrentTransaction());
            }
        }
        catch (Exception e) {
            logger.debug("Error in debug logging", e);
        }
    }

    /**
     * Used on re-entry when the monitor ignores exit calls: drops the pending exit call and
     * resumes snapshot sampling if a snapshot is active.
     */
    protected void popExitCallIfExists(ICurrentTransactionContext context) {
        if (context != null) {
            CurrentExitCall currentExitCall = context.getCurrentExitCall();
            if (currentExitCall != null) {
                // get the exit call out so that its stale data is not reported
                context.setCurrentExitCall(null);

                if (context.isSnapshotEnabled()) {
                    Snapshot snapshot = context.getSnapshot();
                    if (snapshot != null) {
                        snapshot.resumeSampling();
                    }
                }
            }
        }
    }

    public int getPriority() {
        return 9900;
    }

    /**
     * Boxes the ownership byte so it can be returned as an interceptor state object.
     */
    public static Byte getContextOwnershipState(byte ownership) {
        return ownership;
    }

    /**
     * A CRC bound to an affinity object is not reused by a new entry; subclasses can override this
     * rule.
     */
    public boolean isCRCUsable(ICurrentRequestContext crc, int transformationId) {
    	return crc.getAffinityObject() == null;
    }


    /**
     * Null makes the constructor fall back to getName() for the logger name.
     */
    public String getLoggerName() {
        return null;
    }

}
