/*
 * Intercepts calls to methods configured as custom exit points and reports them as backend calls
 * inside business transactions, building on the shared fast exit-point interceptor base.
 * createCurrentExitCall looks up the rules matched for a transformation id, loads the custom
 * exit-point definition for the matching rule, checks the invoked method against it, and wraps the
 * definition in a CustomCurrentExitCall. That exit call carries the definition through the rest of
 * the call. It decides whether the backend is resolved at method begin or end, and it supplies the
 * snapshot detail properties, the exit point name and id, and the custom metrics reported after
 * the base metrics. Both tracking hooks do nothing when the loaded account profile turns custom
 * exit points off. Transaction and trace context propagation are not supported.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendCallHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.AccountProfile;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CustomExitPointInterceptor extends AFastTransactionExitPointInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.CustomExitPointInterceptor");

    private static final String NAME = "com.fenvetra.CustomExitPointInterceptor";
    private static final String DESC = "exit.Custom";

    /**
     * Source of transformation info by id and of custom exit-point definitions by id. The subclass
     * passes it in through the same constructor.
     */
    protected final CustomExitPointDefinitionManager customExitPointDefinitionManager;

    /**
     * Sets only the definition manager. Because super(args) is not called, the superclass's
     * no-argument constructor runs instead of the args-based one.
     */
    public CustomExitPointInterceptor(CustomExitPointDefinitionManager customExitPointDefinitionManager) {
        this.customExitPointDefinitionManager = customExitPointDefinitionManager;
    }

    /**
     * The constructor the injection factory uses. The base class receives its shared arguments
     * before the manager is stored.
     */
    @Inject
    public CustomExitPointInterceptor(AFTEPConstructorArgs args, CustomExitPointDefinitionManager customExitPointDefinitionManager) {
        super(args);
        this.customExitPointDefinitionManager = customExitPointDefinitionManager;
    }

    /**
     * Returns null without tracking only when a profile is loaded and has custom exit points
     * disabled. With no profile loaded, tracking goes ahead as if the feature were enabled.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        AccountProfile profile = AgentProperties.getInstance().getAccountProfile();
        if(profile != null) {
            if (!profile.isCustomExitPointsEnabled()) {
                return null;
            }
        }

        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // The profile is read again here rather than remembered from begin, so a profile change
        // between begin and end takes effect at end.
        AccountProfile profile = AgentProperties.getInstance().getAccountProfile();
        if(profile != null) {
            if (!profile.isCustomExitPointsEnabled()) {
                return;
            }
        }

        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }


    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    //  Methods used to determine if backend resolving should occur at method begin
    //  or end.
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall exitCall) {
        // Exit calls that are not custom ones are never resolved at begin by this interceptor.
        if (!(exitCall instanceof CustomCurrentExitCall)) {
            return false;
        }

        CustomCurrentExitCall customExitCall = (CustomCurrentExitCall) exitCall;
        // With no identifiers configured, the loop is skipped and the backend is resolved at
        // begin.
        if (customExitCall.getExitPointDefinition().getExitPointIdentifiers() != null) {
            // If any of the exit point identifiers are a return value then resolve the backend at method end.
            // Otherwise we resolve it at method begin
            for (MethodInvocationDataGathererConfig dataGathererConfig : customExitCall.getExitPointDefinition().getExitPointIdentifiers()) {
                // Only the exact gatherer type string RETURN_VALUE_GATHERER_TYPE moves resolution
                // to the end. For example, identifiers [parameter gatherer, return value gatherer]
                // give false, while [parameter gatherer] alone gives true.
                if ( dataGathererConfig.getGathererType().equals("RETURN_VALUE_GATHERER_TYPE") ) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodEnd(CurrentExitCall exitCall) {
        // Non-custom exit calls return false here as well, so for them this interceptor picks
        // neither begin nor end resolution.
        if (!(exitCall instanceof CustomCurrentExitCall)) {
            return false;
        }

        // If we do not need it on begin than we need it on end
        return !isHostResolverOnMethodBegin(exitCall);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore exitCallTracker, final CurrentExitCall exitCall) {
        // Ignores every argument and always returns the single shared CustomBackendResolver
        // instance.
        return  CustomBackendResolver.getInstance();
    }


    ///////////////////////////////////////////////////////////////////////////////
    //
    //  Transaction correlation is not supported for custom exit points.
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }



    /**
     * Both propagation hooks throw UnsupportedOperationException, which matches the two
     * correlation flags above being false. Turning correlation on for this interceptor therefore
     * also requires implementing these hooks.
     */
    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
        throw new UnsupportedOperationException();
    }


    /**
     * Custom Exit Point AgentBusinessTransaction snapshot should have the details of the exit call reported
     */
    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {
        //Add all the data gatherer values to exitcall details
        CustomCurrentExitCall exitCall = (CustomCurrentExitCall) currentExitCall;
        // Without a definition, nothing at all is added to the snapshot.
        if(exitCall.getExitPointDefinition() != null) {
            // Only the gatherer array is null-checked here; the definition is expected to carry an
            // instrumentation point.
            MethodInvocationDataGathererConfig[] dataGathererConfigurations = exitCall.getExitPointDefinition().getInstrumentationPoint().getDataGathererConfigurations();
            if(dataGathererConfigurations != null) {
                // An empty gatherer array leaves details null, and that null map is still handed
                // to NameValuePair.convertMap below.
                Map<String, String> details = null;
                if (dataGathererConfigurations.length > 0) {
                    // Initial capacity 2 with load factor 1 holds two gatherers without rehashing;
                    // more gatherers still work because the map grows.
                    details = new HashMap<String, String>(2, 1f);
                    for (int i=0;i<dataGathererConfigurations.length;i++) {
                        MethodInvocationDataGathererConfig gathererConfig = dataGathererConfigurations[i];
                        // Each gatherer's name keys the value InstrumentationPointUtil extracts
                        // for that gatherer from the call's object, arguments and return value.
                        // Two gatherers with the same name keep only the later value.
                        details.put(gathererConfig.getName(),InstrumentationPointUtil.getDataForMethod(invokedObject, className, methodName, paramValues,
                                            returnValue, gathererConfig));
                    }
                }
                if(logger.isTraceEnabled()) {
                    logger.trace("For " + className + "." + methodName + "reporting detail for snapshot detail [" + details + "]");
                }
                // The same pairs reach the snapshot twice: once as separate properties and once as
                // a single joined detail string.
                NameValuePair[] nameValuePairs = NameValuePair.convertMap(details);
                exitCallDetail.addProperties(nameValuePairs);
                exitCallDetail.setDetailString(generateDetailString(nameValuePairs));
            }
        }
    }

    /**
     * Joins pairs as name=value separated by commas with no spaces. For example, pairs (host, db1)
     * and (port, 5432) give host=db1,port=5432. Null or empty input gives an empty string, and
     * values are appended as they are.
     */
    private static String generateDetailString(NameValuePair[] valuePairs) {
        if (valuePairs == null || valuePairs.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < valuePairs.length; i++) {
            sb.append(valuePairs[i].getName()).append("=").append(valuePairs[i].getValue());
            // Adds a comma only between pairs, never after the last one.
            if (i + 1 < valuePairs.length) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }


    /**
     * This returns the name of the exit call to be reported in BT metrics
     */
    @Override
    protected String getExitPointName() {
        //we look at the CurrentExitCall to see what exit point type
        //this transaction call went to, and return it so metrics are reported appropriately
        CurrentExitCall exitCall = this.txMonitor.getCurrentExitCall();
        // Reads the monitor's current exit call rather than taking one as a parameter. For a
        // custom call, the configured per-call type becomes the metric name; any other call falls
        // back to the base class's name.
        if (exitCall instanceof CustomCurrentExitCall) {
            return ((CustomCurrentExitCall)exitCall).getExitPointType();
        }
        return super.getExitPointName();
    }

    @Override
    protected long getCustomExitPointId(CurrentExitCall exitCall) {
        // Returns -1 both for non-custom exit calls and for custom ones that have no definition.
        if (exitCall instanceof CustomCurrentExitCall) {
            CustomCurrentExitCall cExit = (CustomCurrentExitCall)exitCall;
            if (cExit.getExitPointDefinition() != null) {
                return cExit.getExitPointDefinition().getId();
            }
        }

        return -1;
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
    protected void reportMetric(Object invokedObject, String className, String methodName, Object[] paramValues,
            Throwable thrownException, Object returnValue, ICurrentTransactionContext context,
            ICurrentRequestContext requestContext, CurrentExitCall currentExitCall, ADLevel logLevel,
            IErrorObject errorObject, int timeTaken) {
        // Base metrics are always reported first. Custom metrics follow only when a transaction
        // context exists, and they use the exit component of the passed exit call.
        super.reportMetric(invokedObject, className, methodName, paramValues, thrownException, returnValue, context,
                requestContext, currentExitCall, logLevel, errorObject, timeTaken);

        if (context != null) {
            reportCustomMetrics(context, invokedObject, className, methodName, paramValues, thrownException, returnValue, currentExitCall.getExitComponent());
        }
    }

    protected void reportCustomMetrics(final ICurrentTransactionContext context, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, AExitComponent exitComponent) {
        // Takes the exit call from the context, not from a parameter, and casts it to
        // CustomCurrentExitCall. The method therefore relies on the context's current exit call
        // being a custom one.
        CustomCurrentExitCall exitCall = (CustomCurrentExitCall) context.getCurrentExitCall();
        // Returns early with a trace log when any of these is missing: a definition, an
        // instrumentation point, a transaction, or a non-empty array of metric definitions.
        if (null == exitCall.getExitPointDefinition() || null == exitCall.getExitPointDefinition().getInstrumentationPoint()
                || context.getTransaction() == null
                || null == exitCall.getExitPointDefinition().getInstrumentationPoint().getCustomMetricDefinitions()
                || exitCall.getExitPointDefinition().getInstrumentationPoint().getCustomMetricDefinitions().length == 0) {
            logger.traceParams("No custom metrics to report for exit call {}", new Object[]{exitCall});
            return;
        }

        BackendCallHandler backendCallHandler = txMonitor.getBackendCallHandler();
        // Custom monitoring disabled for this call's own exit point type suppresses every custom
        // metric for the call.
        if (txMonitor.getExitCallMonitoringConfig().disableCustomMonitoring(exitCall.getExitPointType())) {
            return;
        }

        // The component id and caller chain are read once and shared by all metric definitions in
        // the loop below.
        String componentId = context.getCurrentExitCall().getComponentID();
        List<ComponentLink> callerChain = context.getCallerComponentList();

        InfoPointMetricDefinition[] customMetricDef = exitCall.getExitPointDefinition().getInstrumentationPoint().getCustomMetricDefinitions();
        if (customMetricDef == null)
            return;
        for (InfoPointMetricDefinition customDefinition : customMetricDef) {
            // The transaction is fetched again for each definition; a definition is skipped when
            // it is null.
            AgentBusinessTransaction bt = context.getTransaction();
            if (bt != null) {
                String dataForMethod = InstrumentationPointUtil.getDataForMethod(invokedObject, className, methodName, paramValues,
                        returnValue, customDefinition.getMethodDataGathererConfig(), true);
                // A gatherer that yields null reports nothing for that definition.
                if (dataForMethod != null) {
                    try {
                        // The gathered text must parse as a whole number within long range. For
                        // example, "42" is reported, while "4.2" or " 42" throws
                        // NumberFormatException. That exception is logged as a warning and skips
                        // only this definition.
                        long value = Long.parseLong(dataForMethod);
                        // Metrics are keyed by the resolved component id when one exists,
                        // otherwise by the exit call info. When neither exists, the value is
                        // dropped without a log.
                        if (componentId != null) {
                            // AVERAGE rollup maps to CUSTOM_AVERAGE. Every other rollup type,
                            // including null, maps to CUSTOM_SUM.
                            if (customDefinition.getMetricTimeRollupType() == MetricTimeRollupType.AVERAGE) {
                                backendCallHandler.reportCustomExitCallCustomMetric(bt, getExitPointType(), callerChain, componentId, customDefinition.getName(), BTPerformanceCounterType.CUSTOM_AVERAGE, value, exitCall.getExitPointDefinition().getId(), exitComponent);
                            } else {
                                backendCallHandler.reportCustomExitCallCustomMetric(bt, getExitPointType(), callerChain, componentId, customDefinition.getName(), BTPerformanceCounterType.CUSTOM_SUM, value, exitCall.getExitPointDefinition().getId(), exitComponent);
                            }
                        } else if (context.getCurrentExitCall().getExitCallInfo() != null) {
                            if (customDefinition.getMetricTimeRollupType() == MetricTimeRollupType.AVERAGE) {
                                backendCallHandler.reportCustomExitCallCustomMetric(bt, getExitPointType(), callerChain, context.getCurrentExitCall().getExitCallInfo(), customDefinition.getName(), BTPerformanceCounterType.CUSTOM_AVERAGE, value, exitCall.getExitPointDefinition().getId(), exitComponent);
                            } else {
                                backendCallHandler.reportCustomExitCallCustomMetric(bt, getExitPointType(), callerChain, context.getCurrentExitCall().getExitCallInfo(), customDefinition.getName(), BTPerformanceCounterType.CUSTOM_SUM, value, exitCall.getExitPointDefinition().getId(), exitComponent);
                            }
                        }
                    } catch (NumberFormatException e) {
                        logger.warn("Custom Exit point custom metric returned invalid value, has to be numeric - Returned value[" + dataForMethod + "]");
                    }
                }
            }
        }
    }

    @Override
    public int getPriority() {
        // The OOTB subclass returns 6001, so the two interceptors never share a priority value.
        return 6002;
    }

    /**
     * Walks the rules matched for this transformation id and skips any rule whose context is not
     * an ExitPointRuleContext. It returns the first exit call the longer overload builds. A rule
     * whose exit point id has no definition ends the search with null at once, even if later rules
     * might match. If every rule is skipped or rejected, the result is null.
     */
    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor fastInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        CurrentExitCall returnObject = null;
        TransformationInfo transformationInfo = customExitPointDefinitionManager.getTransformationInfo(transformationId);
        TransformationRule[] transformationRules = transformationInfo.getMatchingTransformationRules();
        for (TransformationRule transformationRule : transformationRules) {
            ATransformationRuleContext ruleContext = transformationRule.getTransformationRuleContext();
            if (ruleContext == null || !(ruleContext instanceof ExitPointRuleContext)) {
                continue;
            }
            ExitPointRuleContext exitPointRuleContext = (ExitPointRuleContext) ruleContext;
            CustomExitPointDefinition exitPointDefinition = customExitPointDefinitionManager.getCustomExitPointDefinitionForId(exitPointRuleContext.getExitPointID());
            // The rule's exit point type may be null; the overload then falls back to the name of
            // the CUSTOM type.
            String exitPointType = exitPointRuleContext.getExitPointType();

            if (exitPointDefinition == null) {
                return null;
            } else {
                returnObject = createCurrentExitCall(btContext, fastInterceptor, invokedObject, className, methodName, paramValues, transformationId, exitPointDefinition, exitPointType);
                if (returnObject != null) {
                    return returnObject;
                }
            }
        }
        return returnObject;
    }

    /**
     * Returns null when this exit point type is disabled, or when the invoked method does not
     * match the definition's method. Otherwise it wraps the definition, the type and the
     * transformation id in a new CustomCurrentExitCall.
     */
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor fastInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId, CustomExitPointDefinition exitPointDefinition, String exitPointType) {
        // if exit call monitoring is disabled, return null
        if (checkIfDisabled(btContext, exitPointType)) {
            return null;
        }
        // The disabled check runs before this default is applied, so a null type is never treated
        // as disabled.
        if (exitPointType == null) {
            TransactionExitPointType txExitPointType = getExitPointType();
            // Passes the CUSTOM constant as both arguments to EnumHelper.getNameForEnumConstant.
            exitPointType = EnumHelper.getNameForEnumConstant(txExitPointType, txExitPointType); 
        }

        // Make sure that the invoked method is the one the exit point is defined upon
        POJOMethodDefinition pojoMethodDefinition = exitPointDefinition.getInstrumentationPoint().getMethodDefinition();
        // A mismatch returns null, which lets the caller's loop move on to the next matching rule.
        if (InstrumentationPointUtil.matchMethod(pojoMethodDefinition, invokedObject, className, methodName, paramValues, null, null)) {
            return new CustomCurrentExitCall(fastInterceptor, exitPointDefinition, exitPointType, transformationId);
        }
        return null;
    }

    /**
     * A null type is never disabled, and a type whose monitoring is on is never disabled. When
     * monitoring is off, the call is disabled if there is no BT context, no current transaction,
     * or snapshots are off for that transaction. When that transaction has snapshots on, the call
     * is disabled only if snapshots for this type are disabled too. For example, monitoring off,
     * transaction snapshots on and type snapshots on gives false, so the call is still tracked for
     * the snapshot.
     */
    private boolean checkIfDisabled(IBTContext btContext,String exitPointType) {
        if(exitPointType==null){
            return false;
        }
        if (txMonitor.getExitCallMonitoringConfig().disableCustomMonitoring(exitPointType)) {
            if (btContext == null || btContext.getCurrentTransaction() == null || !btContext.getCurrentTransaction().isSnapshotEnabled()) {
                // The trace message names this interceptor's exit point type rather than the
                // per-call type string being checked.
                if (logger.isTraceEnabled()) logger.trace("Exit call monitoring disabled for [" + this.getExitPointType() + "]");
                return true;
            } else {
                // if exit call monitoring disabled but snapshot enabled, return true if snapshots are also disabled for the same
                if (txMonitor.getExitCallMonitoringConfig().disableCustomSnapshots(exitPointType)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }
    @Override
    public int getInterceptorId() {
        // The OOTB subclass overrides this id with an ordinal from the registry's Id enum.
        return FastInterceptorClassRegistry.getCustomExitPointInterceptorId();
    }
}
