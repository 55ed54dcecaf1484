/*
 * Starts or continues a transaction when an instrumented consumer method runs, using correlation
 * info that an in-process producer stored under a payload object. onMethodBeginTracked checks the
 * call against the validator config, pulls the payload out of the call through extractPayload, and
 * looks up its correlation info through findCorrelationInfoUsingPayload. It then maps the naming
 * rule's name to an ADD id and applies either a string header or a continuation info object before
 * delegating to the parent in setupAffinityAndCallOnMethodBegin. The returned state goes back into
 * onMethodEndTracked, which ends the segment and reports its metrics. Both callbacks share state
 * through the transaction monitor's BT context: the inside-transient-BT flag and the in-process
 * correlation info.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransientTransactionIdentificationContextWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentOriginInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.e2elatency.E2ELatencyUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.selfmonitoring.AgentSelfMonitoringManager;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityInProcessConsumerInterceptor extends AInProcessConsumerInterceptor {

    private static final String NAME = "com.fenvetra.ActivityInProcessConsumerInterceptor";
    /**
     * Resolves to "activity.ActivityInProcessConsumerInterceptor", the prefix plus the simple
     * class name.
     */
    private static final String DESC = "activity." + ActivityInProcessConsumerInterceptor.class.getSimpleName();

    protected final Lazy<TransactionMonitoringService> transactionMonitoringService;
    private final AsyncCorrelationADDRepository asyncCorrelationADDRepository;
    private AgentSelfMonitoringManager agentSelfMonitoringManager;
    private ActivityInProcessConsumerConfiguration activityInProcessConsumerConfiguration;
    /**
     * Non-null sentinel returned while inside a transient BT. onMethodEndTracked clears the
     * transient flag only for a non-null state, so the flag is still reset when no transaction was
     * started.
     */
    private static final Object TRANSIENT_MARKER = new Object();

    @Inject
    public ActivityInProcessConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
            AsyncCorrelationADDRepository asyncCorrelationADDRepository
    )
    {
        this.asyncCorrelationADDRepository = asyncCorrelationADDRepository;
        this.transactionMonitoringService = transactionMonitoringService;
        // Left null here and resolved on first use in onMethodEndTracked from the service
        // component.
        this.activityInProcessConsumerConfiguration = null;
    }

    /**
     * For subclasses built with the entry point collaborators (transaction monitor, agent
     * properties, top backends processor) handed in rather than looked up.
     */
    protected ActivityInProcessConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
            AsyncCorrelationADDRepository asyncCorrelationADDRepository, ATEPConstructorArgs constructorArgs)
    {
        super(constructorArgs);
        this.asyncCorrelationADDRepository = asyncCorrelationADDRepository;
        this.transactionMonitoringService = transactionMonitoringService;
        this.activityInProcessConsumerConfiguration = null;
    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getActivityConsumerInProcessTransactionContinuationInterceptorId();
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

        // Excluded threads get a null state, so the end callback does not touch the transient flag
        // for them.
        if (CustomActivityUtil.isExcludedThread()) {
            return null;
        }
        boolean isDebug = logger.isDebugEnabled();

        // The per-transformation context supplies the validator, payload pointer, naming rules and
        // affinity settings used below.
        CustomActivityContext activityContext = getCustomActivityContext(transformationId);

        // this invocation must be valid in order to find a continuation info
        if (!CustomActivityUtil.isValid(activityContext.getInstrumentationPointValidatorConfig(), invokedObject,
                className, methodName, paramValues, null, null)) {
            if (isDebug) {
                logger.debug("Instrumentation point validation failed. No continuing transaction will be started");
            }
            return null;
        }

        // first extract the payload to lookup from the instrumented method
        Object payload = extractPayload(activityContext, invokedObject, className, methodName, paramValues,
                transformationId);
        // With no payload there is nothing to look up, so no transaction is started and no
        // transient flag is set.
        if (payload == null) {
            return null;
        }
        // using the extracted payload, find the associated continuation info object.
        Object correlationInfo = findCorrelationInfoUsingPayload(activityContext, invokedObject, payload, className,
                methodName, paramValues, null, null);

        TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        boolean insideTransientBT = false;
        // A transient wrapper marks the BT context as transient before unwrapping. If it holds no
        // inner context, the marker is returned at once, so the end callback still resets the
        // flag.
        if (correlationInfo instanceof TransientTransactionIdentificationContextWrapper) {
            correlationInfo = ((TransientTransactionIdentificationContextWrapper) correlationInfo).getInnerTransactionIdentificationContext();
            transactionMonitor.getBTContext().setInsideTransientBT(true);
            insideTransientBT = true;
            if (correlationInfo == null) {
                return TRANSIENT_MARKER;
            }
        }

        // if you are here, correlationInfo may be null.
        if (logger.isTraceEnabled()) {
            logger.trace("Found correlationInfo : " + correlationInfo);
        }
        if (correlationInfo != null) {
            // we know the format of the name based on the type of correlation rules we are using
            String nameFromRule = CustomActivityUtil.getName(invokedObject, className, methodName, paramValues,
                    activityContext.getNamingRules());

            if (isDebug) {
                logger.debug("Found name : " + nameFromRule);
            }
            // A null id sends control to the else branch, which disables downstream detection
            // instead of starting a transaction.
            Long addId = asyncCorrelationADDRepository.getRegisteredIdOrQueueForRegistration(nameFromRule);
            if (addId != null) {
                // The check compares the runtime class name with "java.lang.String" rather than
                // using instanceof. Any other type is cast to ITransactionContinuationInfo in the
                // else branch.
                if (ReflectionUtility.getClassName(correlationInfo).equals("java.lang.String")) {
                    String correlationHeader = (String) correlationInfo;
                    // When downstream detection is disabled for this header, nothing is started
                    // and the method falls through to the final return.
                    if (!CustomActivityUtil.checkAndDisableDownStreamTxDetection(correlationHeader, transactionMonitor, logger)) {
                        //update it with ADD id
                        correlationHeader = CustomActivityUtil.updateCorrelationInfoWithAddId(addId, correlationHeader);
                        // set up correlation self cleanup on the recently started or continued transaction
                        transactionMonitor.setUpCorrelationSelfCleanup(correlationHeader);
                        Byte state = setupAffinityAndCallOnMethodBegin(invokedObject, className, methodName, paramValues, transformationId, isDebug, activityContext);
                        // A non-null state is returned as is, and a null state becomes the marker
                        // only inside a transient BT. For example, a null state with
                        // insideTransientBT true returns TRANSIENT_MARKER.
                        return state != null || !insideTransientBT ? state : TRANSIENT_MARKER;
                    }
                } else {
                    ITransactionContinuationInfo continuationInfo = (ITransactionContinuationInfo) correlationInfo;
                    // set up the correlation info and set up correlation self cleanup on the recently started or continued transaction
                    if (!CustomActivityUtil.checkAndDisableDownStreamTxDetection(continuationInfo, logger, transactionMonitor)) {
                        // The ADD id and this component's id string are written into the
                        // continuation info before it is installed as the in-process correlation.
                        CustomActivityUtil.updateCorrelationInfoWithAddId(addId, continuationInfo, TransactionMonitoringService.getComponentIDString());
                        transactionMonitor.setUpInProcessCorrelation(continuationInfo);
                        Byte state = setupAffinityAndCallOnMethodBegin(invokedObject, className, methodName, paramValues, transformationId, isDebug, activityContext);
                        // A null state, or one with bit 0x02 clear, such as 0x01, counts as not
                        // consumed, so the segment task is disposed. A state of 0x03 keeps it.
                        if(state == null || (state & 2) == 0) {
                            // correlation info will not be consumed by inner BT
                            abandon(continuationInfo);
                        }
                        return state != null || !insideTransientBT ? state : TRANSIENT_MARKER;
                    } else {
                        // When detection is disabled for this continuation info, no transaction
                        // uses it, so its segment task is released here.
                        abandon(continuationInfo);
                    }
                }
            }else {
                if(correlationInfo instanceof ITransactionContinuationInfo) {
                    // correlation info will not be consumed by any transactions..
                    abandon((ITransactionContinuationInfo) correlationInfo);
                }
                CustomActivityUtil.disableDownStreamTransactionDetection("Could not find addId for name [" + nameFromRule + "]. Disabling downstream transaction detection", transactionMonitor, logger);
            }
        }

        // Every path that does not return earlier, including a null correlationInfo, ends here
        // with the marker or null.
        return insideTransientBT ? TRANSIENT_MARKER : null;
    }

    protected CustomActivityContext getCustomActivityContext(int transformationId) {
        // The monitor is fetched from the lazy service on each call rather than cached in a field.
        TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();

        return CustomActivityUtil.getActivityContext(transactionMonitor, transformationId);
    }

    private Byte setupAffinityAndCallOnMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId, boolean isDebug, CustomActivityContext activityContext) {
        TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        // check to see if there is affinity to look for..
        boolean ownsCRC = Affinities.setUpAffinity(true, activityContext,
                activityContext.getLinkedContext(), transactionMonitor);
        // The parent's state is treated as a Byte or null; the ownership bit and the 0x02 check in
        // the caller both rely on this.
        Byte state = (Byte) super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        if (isDebug) {
            ICurrentTransactionContext context = transactionMonitor.getCurrentTransaction();
            if (context != null && context.isContinuingTransaction()) {
                logger.debug("Started continuing transaction : " + context);
            }
        }

        if (ownsCRC) {
            // mark the state as owning the context
            state = getContextOwnershipState((byte) ((state != null ? state : 0x00) | 1));
        }
        return state;
    }

    /**
     * Only SegmentOriginInfo instances hold a segment task to dispose; any other continuation info
     * type is left untouched.
     */
    private void abandon(ITransactionContinuationInfo continuationInfo) {
        if (continuationInfo instanceof SegmentOriginInfo) {
            SegmentOriginInfo soi = (SegmentOriginInfo) continuationInfo;
            TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
            transactionMonitor.getSegmentManager().disposeTask(soi);
        }
    }

    /**
     * Returns the injector from the life cycle manager; it is protected so subclasses can supply a
     * different component.
     */
    protected ServiceComponent getServiceComponent() {
        return LifeCycleManager.getInjector();
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject,
            String className, String methodName, Object[] paramValues,
            Throwable thrownException, Object returnValue, int transformationId) {
        ITransactionMonitor txMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        if (logger.isDebugEnabled()) {
            ICurrentTransactionContext context = txMonitor.getCurrentTransaction();
            if (context != null && context.isContinuingTransaction()) {
                logger.debug("Ending continuing transaction : " + context);
            }
        }
        // Any non-null state clears the transient flag, whether it is the marker or a Byte from
        // the parent.
        if (state != null) {
            txMonitor.getBTContext().setInsideTransientBT(false);
        }
        // The cast assumes the BT context's in-process correlation info, when present, is a
        // TransactionIdentificationContext.
        TransactionIdentificationContext downstreamContext = (TransactionIdentificationContext) txMonitor.getBTContext().getInProcessCorrelationInfo();

        // While the service component is null the configuration stays null, so the lookup is
        // retried on the next call and reset is skipped.
        if (activityInProcessConsumerConfiguration == null) {
            ServiceComponent serviceComponent = getServiceComponent();
            activityInProcessConsumerConfiguration = serviceComponent == null ? null : serviceComponent.activityInProcessConsumerConfiguration();
        }
        // When reset is enabled, clear the in-process correlation info of a downstream context
        // without a BT id, so that tx detection is disabled for every new request.
        if (activityInProcessConsumerConfiguration != null && activityInProcessConsumerConfiguration.isResetEnabled() && downstreamContext != null && downstreamContext.getBtID() == 0) {
            txMonitor.getBTContext().setInProcessCorrelationInfo(null);
        }

        // End the last segment, if necessary.
        ICurrentTransactionContext currentTransactionContext = txMonitor.getCurrentTransaction();
        AsyncMetricReporter asyncMetricReporter = txMonitor.getAsyncMetricReporter();
        // see if any segments were actually ended.
        boolean segmentEnded = E2ELatencyUtil.endSegment(logger, downstreamContext, currentTransactionContext, asyncMetricReporter);

        // Metrics are reported with the segmentEnded result, so the reporter sees whether
        // endSegment actually closed anything.
        E2ELatencyUtil.reportSegmentMetrics(downstreamContext, asyncMetricReporter, segmentEnded);
        // The parent's end handling runs last, after the correlation reset and segment end that
        // rely on the current transaction.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException,
                returnValue, transformationId);
    }

    /**
     * The manager is looked up from the transaction monitor on first use and cached in the field
     * afterwards.
     */
    public AgentSelfMonitoringManager getAgentSelfMonitoringManager() {
        if(agentSelfMonitoringManager == null) {
            agentSelfMonitoringManager = transactionMonitoringService.get().getTransactionMonitorInstance().getAgentSelfMonitoringManager();
        }
        return agentSelfMonitoringManager;
    }

    @Override
    protected Object extractPayload(CustomActivityContext activityContext,
                                    Object invokedObject,
                                    String className,
                                    String methodName,
                                    Object[] paramValues,
                                    int transformationId) {
        return InstrumentationPointUtil.extractObjectForMethod(invokedObject, className, methodName, paramValues, null,
                activityContext.getPayloadPointerConfig());
    }

    @Override
    protected Object findCorrelationInfoUsingPayload(CustomActivityContext activityContext, Object invokedObject, Object payload, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue) {
        // When the context asks for it, the payload is removed from the self-monitoring manager
        // before the lookup runs.
        if(activityContext.shouldConsumePayloadOnLookup()) {
            getAgentSelfMonitoringManager().removePayload(payload);
        }
        TransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        // Null is passed for the exception and return value, since this lookup runs at method
        // begin, whatever the caller passed.
        return CustomActivityUtil.findCorrelationInfoUsingPayload(activityContext, invokedObject, payload, className,
                methodName, paramValues, null, null, transactionMonitor, logger);
    }

    @Override
    public int getPriority() {
        return 10000;
    }

    @Override
    public String getLoggerName() {
        // Places this interceptor's logger under the custom-activity correlation namespace,
        // separate from NAME.
        return "com.fenvetra.tm.correlation.customactivity." + ActivityInProcessConsumerInterceptor.class.getSimpleName();
    }
}
