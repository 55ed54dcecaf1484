/*
 * Times a custom exit point by building its exit call once per matching rule and reusing it on
 * later calls. onMethodBeginTracked returns only a start time. onMethodEndTracked finds the turbo
 * rule context for the transformation id and asks the parent class to build the exit call on first
 * use, which is then cached in that rule context. It reports the elapsed time into a metric holder
 * kept per transaction. When snapshots are enabled, a snapshot exit call, also cached in the rule
 * context, goes to the snapshot service with the same time. Calls that end while the transaction
 * already has a current exit call are treated as nested and are only traced.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.GeneralPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.clock.ClockUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Short Cut technique is used here. {@link TurboExitPointRuleContext} is used to keep hold of the {@link CurrentExitCall}
 * created for the 1st time. The same is used for all subsequent invocations, with {@link TurboExitPointRuleContext}
 * acting as the cache.
 *
 * At the end of the method, the metrics are then reported.
 */
@Singleton
public class TurboCustomExitPointInterceptor extends CustomExitPointInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.TurboCustomExitPointInterceptor");

    private static final String NAME = "com.fenvetra.TurboCustomExitPointInterceptor";
    private static final String DESC = "exit.TurboCustom";
    /**
     * The id is the ordinal of the registry enum constant, so it follows that constant's position
     * in the enum.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.TurboExitPointInterceptor.ordinal();

    private final TurboExitPropertyListener turboExitPropertyListener;

    @Inject
    public TurboCustomExitPointInterceptor(AFTEPConstructorArgs args, CustomExitPointDefinitionManager customExitPointDefinitionManager,
                                           TurboExitPropertyListener turboExitPropertyListener) {
        super(args, customExitPointDefinitionManager);
        this.turboExitPropertyListener = turboExitPropertyListener;
    }

    /**
     * Parameters are not needed at begin, because the begin hook only records the start time.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return false;
    }

    /**
     * The return value is not needed at end: timing and exit call reuse do not depend on it, and
     * reportTimeTaken receives null in its place.
     */
    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }

    /**
     * Only records the start time; the exit call is created at method end.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int transformationId) {
        // The returned time becomes the state argument of onMethodEndTracked, where it is
        // subtracted from the end time.
        return getCurrentTime();
    }

    private long getCurrentTime() {
        return ClockUtils.getCurrentTime();
    }

    /**
     * Returns the first rule context of type TurboExitPointRuleContext among the rules that match
     * the transformation, or null when none does. On null the caller ends without reporting.
     */
    private TurboExitPointRuleContext getExitPointRuleContext(int transformationId) {

        // Get the ruleContext from the transformation info
        TransformationInfo transformationInfo = customExitPointDefinitionManager.getTransformationInfo(transformationId);
        TransformationRule[] transformationRules = transformationInfo.getMatchingTransformationRules();

        //Get the right rule
        for (TransformationRule transformationRule : transformationRules) {
            ATransformationRuleContext ruleContext = transformationRule.getTransformationRuleContext();

            if (ruleContext instanceof TurboExitPointRuleContext) {
                return (TurboExitPointRuleContext) ruleContext;
            }
        }

        return null;
    }

    /**
     * Returns the exit call cached in the rule context and builds it on first use. The parent's
     * begin hook is run because it leaves an exit call on the transaction context, which is read
     * and then cleared. Returns null when the rule context is null or the built call has no
     * component id. In that case nothing is cached, so the next call tries again.
     */
    private CurrentExitCall createCachedCurrentExitCall(TurboExitPointRuleContext exitPointRuleContext, ICurrentTransactionContext transactionContext,
                                                        Object invokedObject, String className, String methodName,
                                                        Object[] paramValues, int transformationId) {

        //If not present yet, create the CurrentExitCall
        if (exitPointRuleContext == null)
            return null;

        CurrentExitCall currentExitCall = exitPointRuleContext.getExitCall();

        if (currentExitCall == null) {
            //Create the Exit Call
            super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);

            // The exit call is cleared right after it is read. If it stayed set,
            // onMethodEndTracked would see a current exit call on later calls in this transaction,
            // treat them as nested and skip their metrics.
            currentExitCall = transactionContext.getCurrentExitCall();

            //Clear the CurrentExitCall.
            transactionContext.setCurrentExitCall(null);

            String componentId = currentExitCall.getComponentID();
            if (componentId == null)
                return null;

            //Set the Exit Call in the Rule Context
            exitPointRuleContext.setExitCall(currentExitCall);
            // The value is read back instead of using the local call, because setExitCall stores
            // only when the slot is empty. If another thread cached a call first, that call is the
            // one all callers share.
            currentExitCall = exitPointRuleContext.getExitCall();
        }
        return currentExitCall;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {

        // The level is read once and passed to reportTimeTaken, so the debug checks made there
        // agree with the ones made here.
        ADLevel logLevel = logger.getLevel();
        // Both flags compare a fixed level against the logger's current level, so the log strings
        // below are built only when those levels are on.
        final boolean debugEnabled = ADLevel.DEBUG.compareTo(logLevel) > 0;
        final boolean traceEnabled = ADLevel.TRACE.compareTo(logLevel) > 0;

        if (traceEnabled)
            logger.trace("onMethodEndTracked entered for invoked object " +
                    (invokedObject != null ? invokedObject.toString() : "null") +
                    " className " + className
                    + "method name " + methodName + " transformationId " + Integer.toString(transformationId));

        IBTContext btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();

        ICurrentTransactionContext context = btContext.getCurrentTransaction();
        ICurrentRequestContext requestContext = btContext.getCurrentRequestContext();

        // Without a transaction there is nothing to attach metrics to. The request stack is logged
        // if that logging is enabled, and the call ends.
        if (context == null) {
            logRequestStackIfEnabled();
            if (debugEnabled)
                logger.debug("onMethodEndTracked exiting because Transaction Context is null for class=" + className
                        + " and method=" + methodName);
            return;
        }

        if (disableMonitoring(context)) {
            if (debugEnabled)
                logger.debug("onMethodEndTracked exiting because monitoring is disabled");
            return;
        }

        // Any failure below is caught and logged at error level, so it is not thrown to the caller
        // of the monitored method.
        try {
            //Check in CurrentExitCall
            CurrentExitCall currentExitCall = context.getCurrentExitCall();

            // A null current exit call means this method is not running inside another exit call,
            // so it is measured. Otherwise the else branch only traces it as nested.
            if (currentExitCall == null) {
                //First exit Call in the cycle
                TurboExitPointRuleContext exitPointRuleContext = getExitPointRuleContext(transformationId);

                currentExitCall = createCachedCurrentExitCall(exitPointRuleContext, context, invokedObject, className, methodName, paramValues, transformationId);

                if (traceEnabled)
                    logger.trace("## TEXP First in chain: Begin Context > " + context + "< env > " +
                            MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues, null, null) + "< + Created Exit Call " + currentExitCall);

                if (currentExitCall == null) {
                    if (debugEnabled)
                        logger.debug("onMethodEndTracked exiting because could not create currentExitCall");
                    return;
                }

                // Example: a start state of 1000 and an end time of 1250 give 250. A state that is
                // not a Long leaves 0. The difference is narrowed to int, so values outside the
                // int range do not survive the cast.
                int timeTaken = 0;
                if (state instanceof Long) {
                    // state is the start time returned by onMethodBeginTracked
                    timeTaken = (int) (getCurrentTime() - (Long) state);
                }

                //Add the time taken
                reportTimeTaken(context, currentExitCall, requestContext, invokedObject, className, methodName,
                        paramValues, thrownException, null, timeTaken, logLevel);

                //Create the Exit Call for Snapshotting
                if (context != null && context.isSnapshotEnabled()) {
                    // exitPointRuleContext is not null here, because a null one made
                    // createCachedCurrentExitCall return null and the method return above. Every
                    // snapshot of this exit point receives the same cached object along with this
                    // call's time.
                    SnapshotExitCall snapshotExitCall = createSnapshotExitCall(exitPointRuleContext, className, methodName, currentExitCall);
                    TransactionMonitoringService.getTransactionMonitor().
                            getSnapshotService().addTurboExitCall(context, snapshotExitCall, timeTaken);
                }
            } else {
                if (traceEnabled)
                    logger.trace("** TEXP Nested : Begin Context > " + context + "< env > " +
                            MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues, null, null) + "<");
            }
        } catch (Throwable e) {
            String msg = "Error in onMethodEndTracked for exit call  " +
                    MethodExecutionEnvironment.toString(invokedObject, className, methodName,
                            paramValues, null, null) + " of the type " + getExitPointType()
                    + ", Current TC : " + context;
            logger.error(msg, e);
        }
    }

    /**
     * Reports one timing into the transaction's turbo metric holder for this custom exit point.
     * The holder's data holders are looked up on its first use, from the business transaction's
     * performance data and from the component metric reporter, and are then reused. Each call
     * records the time and whether an exception was thrown. Nothing is reported when the
     * transaction or the exit call's component id is null, and any failure is logged as a warning.
     */
    @Override
    protected void reportTimeTaken(ICurrentTransactionContext context, CurrentExitCall exitCall,
                                   ICurrentRequestContext requestContext, Object obj, String className,
                                   String methodName, Object[] paramValues, Throwable thrownException,
                                   Object returnValue, int timeTaken, ADLevel logLevel) {
        try {
            List<ComponentLink> callerChain = context.getCallerComponentList();
            AgentBusinessTransaction bt = context.getTransaction();
            if (bt != null) {
                // check to see if there is a disable config
                boolean isExitPointDisabledInConfig = TransactionMonitoringService.getTransactionMonitor().getExitCallMonitoringConfig().disableMonitoring(this.getExitPointType(), getExitPointName());
                // A disable entry in the config forces this flag to false; otherwise the flag
                // comes from isResponseTimeAndErrorReporter. It is written to the debug log below.
                boolean toReportARTAndErrorMetric = isExitPointDisabledInConfig ? false : isResponseTimeAndErrorReporter();

                String componentId = exitCall.getComponentID();

                if (componentId != null) {

                    long customExitPointId = getCustomExitPointId(exitCall);

                    // Holders are kept in the transaction context, one per custom exit point id.
                    TurboMetricDataHolder turboMetricHolder = context.getTurboMetricHolder(customExitPointId, false);

                    //Instantiate the datastructures
                    if (!turboMetricHolder.isPerfCounterSet()) {
                        // This runs once per holder. isPerfCounterSet becomes true when
                        // setupDataHolders stores a non-null second argument, which here is the
                        // component-level holder, so a null from that lookup makes both lookups
                        // repeat on the next call.
                        GeneralPerformanceDataHolder btPerfDataHolder = bt.getPerformanceDataHolder()
                                .getRegisteredExitCallPerfDataHolder(componentId, getExitPointType(), callerChain,
                                        getExitPointName(), false, exitCall.getExitComponent());
                        GeneralPerformanceDataHolder componentPerfDataHolder = TransactionMonitoringService.getTransactionMonitor()
                                .getComponentMetricReporter().getOOTBCustomRegisteredExitCallData(componentId, getExitPointType(), callerChain,
                                        getExitPointName(), false, exitCall.getExitComponent());

                        turboMetricHolder.setupDataHolders(btPerfDataHolder, componentPerfDataHolder);
                    }

                    // The last argument counts the call as an error whenever the monitored method
                    // threw.
                    context.reportTurboMetrics(false, turboMetricHolder, timeTaken, thrownException != null);
                }

                if (ADLevel.DEBUG.compareTo(logLevel) > 0)
                    logger.debug("Reported Exit Point Metrics for bt : " + bt + ", toReportARTAndErrorMetric :" + toReportARTAndErrorMetric);
            }
        } catch (Throwable e) {
            String msg = "Error in reporting exit point metrics for bt " +
                    MethodExecutionEnvironment.toString(requestContext, className, methodName, paramValues,
                            thrownException, returnValue) + " of exit point type " + getExitPointType()
                    + ", context :" + context;
            logger.warn(msg, e);
        }
    }


    /**
     * This interceptor adds no custom metrics; it reports only through reportTimeTaken.
     */
    @Override
    protected void reportCustomMetrics(ICurrentTransactionContext context, Object invokedObject, String className,
                                       String methodName, Object[] paramValues, Throwable thrownException,
                                       Object returnValue, AExitComponent exitComponent) {
        //Nothing to be done here.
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
     * Response time and error reporting follow whether this interceptor reports metrics at all.
     */
    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return isMetricsReporter();
    }

    /**
     * No per-call backend details are added; the snapshot exit call from createSnapshotExitCall
     * carries only values common to all calls.
     */
    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className,
                                                    String methodName, Object[] paramValues, Throwable thrownException,
                                                    Object returnValue, SnapshotExitCall exitCallDetail) {
        //Nothing to be done here.
    }


    @Override
    public int getPriority() {
        return 6000;
    }

    /**
     * One empty array is reused as the properties of every snapshot exit call this class builds.
     */
    private static final NameValuePair[] NVP_ARRAY = new NameValuePair[0];

    /**
     * Builds the snapshot exit call once per rule context and returns the cached one afterwards.
     * Its calling method and target component id therefore come from the call that first built it.
     */
    private SnapshotExitCall createSnapshotExitCall(TurboExitPointRuleContext exitPointRuleContext, final String className, final String methodName, CurrentExitCall currentExitCall) {
        SnapshotExitCall sec = exitPointRuleContext.getSnapshotExitCall();

        if (sec == null) {
            SnapshotExitCall exitCallDetail = new SnapshotExitCall();
            exitCallDetail.setCallingMethod(className + "." + methodName);
            exitCallDetail.setType(this.getExitPointType());
            exitCallDetail.setExitPointName(getExitPointName());
            exitCallDetail.setCustomExitPointId(getCustomExitPointId(currentExitCall));

            // The cached snapshot exit call is shared, so only common values are set
            exitCallDetail.setProperties(NVP_ARRAY);
            exitCallDetail.setDetailString("");
            exitCallDetail.setToComponentId(currentExitCall.getComponentID());
            exitPointRuleContext.setSnapshotExitCall(exitCallDetail);
            // The value is read back for the same reason as the exit call: setSnapshotExitCall
            // stores only when the slot is empty, so a snapshot exit call stored first by another
            // thread wins.
            sec = exitPointRuleContext.getSnapshotExitCall();
        }

        return sec;
    }

}
