/*
 * Turns the rules an SDK plugin reports into bytecode transformation rules, and installs or
 * removes them through the BCI engine. getSDKRules converts each Rule's class and method string
 * match types into boot-level matches and picks a class-method filter from the class match type.
 * It can attach mid-method placement, then wraps the result in SDKTransformationRule objects bound
 * to a dispatch class; async start or end plugins get an extra producer or consumer rule.
 * applySDKRules wraps such a set in a RuleSet and applies it, returning the RuleSetApplier that
 * removeSDKRules needs to undo it. The constructor binds ten dispatch instances with the fast
 * interceptor registry and registers for config changes, so the CPM limit property reaches the
 * data collector dispatch.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.instrumentation.sdk.IRuleAppliable;
import com.appdynamics.instrumentation.sdk.Rule;
import com.appdynamics.instrumentation.sdk.SDKClassMatchType;
import com.appdynamics.instrumentation.sdk.SDKStringMatchType;
import com.appdynamics.instrumentation.sdk.template.async.AAsyncExitEnd;
import com.appdynamics.instrumentation.sdk.template.async.AAsyncExitStart;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.MidMethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassAnnotationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.KeyComparison;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.AsyncExitEndDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.AsyncExitInProcessConsumer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.AsyncExitInProcessProducer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.AsyncExitStartDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.DataCollectorDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.EntryDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.ExitDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.GenericInterceptorDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.InfoPointDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.MidDataCollectorDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.SDKTransformationRule;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance is expected; the listener id is how node property callbacks, such as
 * setInstrumentationSdkCpmLimit, are associated with this class.
 */
@Singleton
@NodePropertyListener(id = "InstrumentationSdkPluginRuleApplier")
public class InstrumentationSdkPluginRuleApplier {

    /**
     * The logger name sits under an instrumentation.sdk package rather than this class's own
     * package, so log level settings must target that exact name.
     */
    private static IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.instrumentation.sdk.InstrumentationSdkPluginRuleApplier");

    /**
     * Used only by applySDKRules, which hands it to each RuleSetApplier it creates.
     */
    private final IBCIEngineService bciEngine;
    /**
     * The only injected dispatch kept as a field, because it is the one that receives CPM limit
     * updates; the others are only bound in the constructor.
     */
    private final DataCollectorDispatch dataCollectorDispatch;

    public static final String INSTRUMENTATION_SDK_CPM_LIMIT = "instrumentation-sdk-cpm-limit";
    /**
     * Volatile so a value written from the config callback is visible to any thread that reads it
     * later; the initializer may use the constant declared below because it is a compile-time
     * constant.
     */
    private volatile int instrumentationSdkCpmLimit = INSTRUMENTATION_SDK_CPM_LIMIT_DEFAULT;
    public static final int INSTRUMENTATION_SDK_CPM_LIMIT_DEFAULT = 60;

    /**
     * Receives every SDK dispatch type so each can be registered with
     * FastInterceptorClassRegistryBoot; AsyncExitInProcessProducer and AsyncExitInProcessConsumer
     * are included because getSDKRules names their classes in the extra async rules.
     */
    @Inject
    public InstrumentationSdkPluginRuleApplier(IBCIEngineService bciEngine, IConfigManager configManager, DataCollectorDispatch dataCollectorDispatch,
                                               InfoPointDispatch infoPointDispatch, GenericInterceptorDispatch genericInterceptorDispatch,
                                               MidDataCollectorDispatch midDataCollectorDispatch, EntryDispatch entryDispatch, ExitDispatch exitDispatch,
                                               AsyncExitStartDispatch asyncExitStartDispatch, AsyncExitEndDispatch asyncExitEndDispatch,
                                               AsyncExitInProcessProducer asyncExitInProcessProducer, AsyncExitInProcessConsumer asyncExitInProcessConsumer){
        this.bciEngine = bciEngine;
        this.dataCollectorDispatch = dataCollectorDispatch;

        // Registers this object for config property changes, which is how node property updates
        // reach setInstrumentationSdkCpmLimit.
        configManager.registerConfigPropertyChangeListener(this);

        // Ten bind calls follow, one per injected dispatch; a dispatch class used by a rule but
        // not bound here has no instance registered by this constructor.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dataCollectorDispatch);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(infoPointDispatch);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(genericInterceptorDispatch);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(midDataCollectorDispatch);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(entryDispatch);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(exitDispatch);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(asyncExitStartDispatch);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(asyncExitEndDispatch);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(asyncExitInProcessProducer);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(asyncExitInProcessConsumer);
    }

    /** Generates the transformation rules for the specified ruleAppliable instance. The return set may be empty if the ruleAppliable does not contain any rules.
     *   @param ruleAppliable The instance providing the rules.
     *   @param dispatchClass The dispatch class that will handle all of the events.
     *   @return The rules to be applied for the ruleAppliable.
     */
    public Set<AClassTransformationRule> getSDKRules(IRuleAppliable ruleAppliable, Class<? extends AMethodInterceptor> dispatchClass){
        // The plugin may return null instead of a list; the check below turns that into an empty
        // result.
        List<Rule> rules = ruleAppliable.getRules();
        // A new set is built on every call, so the caller owns it and can pass it straight to
        // applySDKRules.
        Set<AClassTransformationRule> transformationRuleSet = new HashSet<AClassTransformationRule>();

        if (rules == null) {
            return transformationRuleSet;
        }

        // Each rule yields nothing if a match type is unknown or its mid-method info is invalid;
        // otherwise it yields one rule, plus one more for each async base type the plugin extends.
        for(Rule rule : rules) {
            // The guard keeps the string concatenation from running when debug logging is off.
            if(logger.isDebugEnabled()) {
                logger.debug("Found rule for class string: " + rule.getClassMatchString() +
                        ", method string: " + rule.getMethodMatchString() + " to be associated with " + ruleAppliable.getClass().getName());
            }
            SDKClassMatchType classMatchType = rule.getClassMatchType();
            SDKStringMatchType classStringMatchType = rule.getClassStringMatchType();
            SDKStringMatchType methodStringMatchType = rule.getMethodStringMatchType();

            String classMatchString = rule.getClassMatchString();
            String methodMatchString = rule.getMethodMatchString();
            String[] paramClasses = rule.getParamClasses();

            // The converter returns null for an SDK match type it has no case for; the check below
            // relies on that.
            StringMatchBootType methodStringMatchBootType = sdkStringMatchTypeToBootType(methodStringMatchType);
            StringMatchBootType classStringMatchBootType = sdkStringMatchTypeToBootType(classStringMatchType);

            StringMatchBoot methodStringMatchBoot = null;
            StringMatchBoot classStringMatchBoot = null;

            // Both conversions must succeed: method EQUALS with class REGEX continues, but if
            // either one is null the whole rule is skipped with an info log.
            if(!(methodStringMatchBootType != null && classStringMatchBootType != null)){
                logger.info("Skipping rule for class: " + rule.getClassMatchString() +
                        " method: " + rule.getMethodMatchString() + " due to unknown class or method string match type");
                continue;
            }

            methodStringMatchBoot = new StringMatchBoot(methodStringMatchBootType, methodMatchString);
            classStringMatchBoot = new StringMatchBoot(classStringMatchBootType, classMatchString);

            // With parameter classes, the filter gets a MethodInfo built from the raw method
            // string and parameter types instead of methodStringMatchBoot, so the method string
            // match type does not reach the filter in that case.
            MethodInfo methodInfo = null;
            if(paramClasses != null){
                methodInfo = new MethodInfo(methodMatchString, paramClasses);
            }

            ClassMethodFilter classMethodFilter = null;
            if(methodStringMatchBoot != null && classStringMatchBoot != null){
                classMethodFilter = getClassMethodFilterByType(classMatchType,
                classStringMatchBoot, methodStringMatchBoot, methodInfo);
            }

            // The filter is null only when the class match type is unknown, and the rule is then
            // dropped; the helper has already logged a warning.
            if (classMethodFilter != null) {
                MidMethodInfo midMethodInfo = null;
                // All placement options from the rule go to the builder, which decides what to
                // use; a null build means the options were invalid.
                if(rule.hasMidMethodInfo()){
                    midMethodInfo = new MidMethodInfo.MidMethodInfoBuilder().atLocalVariable(rule.getLocalVarNameToMatch(), rule.isRead(), rule.getOccurrences())
                            .atField(rule.getFieldNameToMatch(), rule.isRead(), rule.getOccurrences())
                            .atMethodInvocation(rule.getInvokeMethodToMatch(), rule.getOccurrences())
                            .atLineNumber(rule.getLineNumber(), rule.isAbsoluteLineNumber())
                            .setIsBefore(rule.isBefore())
                            .collectLocalVariables(rule.getLocalVarNameToCollect()).build();

                    // Skipping here drops the primary rule and any async companion rule, so a bad
                    // mid-method spec leaves the plugin with no rule for that class and method.
                    if(midMethodInfo == null) {
                        logger.warn(String.format("An invalid MidMethodInfo was created user SDK class: %s %s. It will be ignored.", ruleAppliable.getClass().getName(), rule));
                        continue;
                    }
                }

                // The primary rule routes events to the caller-supplied dispatch class; a null
                // midMethodInfo leaves it without mid-method placement.
                SDKTransformationRule sdkRule = new SDKTransformationRule(classMethodFilter, dispatchClass, midMethodInfo, ruleAppliable);
                transformationRuleSet.add(sdkRule);

                // for async rules, we add two additional rules that register and de-register custom activities from threads
                if (ruleAppliable instanceof AAsyncExitStart) {
                    // auto generate a custom activity context from async object on end
                    CustomActivityContext customActivityContext = CustomActivityContextHelper.createCustomActivityContext(
                            null, false, ((AAsyncExitStart) ruleAppliable).getAsyncObjectOnEnd(), null);
                    // The context key is set to BY_VALUE comparison; the consumer branch below
                    // uses the same setting, so both sides compare keys the same way.
                    customActivityContext.setKeyComparisonType(KeyComparison.BY_VALUE);

                    transformationRuleSet.add(new SDKTransformationRule(classMethodFilter, AsyncExitInProcessProducer.class, midMethodInfo, ruleAppliable, customActivityContext));
                }

                // Differs from the start branch only in the boolean passed to the helper (true
                // here) and the dispatch class, AsyncExitInProcessConsumer.
                if (ruleAppliable instanceof AAsyncExitEnd) {
                    // auto generate a custom activity context from async object on end
                    CustomActivityContext customActivityContext = CustomActivityContextHelper.createCustomActivityContext(
                            null, true, ((AAsyncExitEnd) ruleAppliable).getAsyncObjectOnEnd(), null);
                    customActivityContext.setKeyComparisonType(KeyComparison.BY_VALUE);

                    transformationRuleSet.add(new SDKTransformationRule(classMethodFilter, AsyncExitInProcessConsumer.class, midMethodInfo, ruleAppliable, customActivityContext));
                }
            }
        }

        // The set may be empty if every rule was skipped, or if the plugin returned null or an
        // empty list.
        return transformationRuleSet;

    }

    /**
     * Creates a new RuleSet for the specified transformation rules and applies them to the Java runtime.
     * @param jarName The name associated with the transformation rules.
     * @param rules The set of rules to be applied.
     * @return The RuleSetApplier to be used later should the rules need to be removed.
     */
    public RuleSetApplier applySDKRules(String jarName, Set<? extends AClassTransformationRule> rules) {
        // The raw cast drops the wildcard so a set of any rule subtype can be passed to RuleSet;
        // jarName only becomes part of the rule set's label.
        RuleSet ruleSet = new RuleSet("SDK Rules for class " + jarName, (Set) rules);
        RuleSetApplier applier = new RuleSetApplier(logger, bciEngine, ruleSet);
        // The rules take effect here; the caller must keep the returned applier, because
        // removeSDKRules can only undo rules through it.
        applier.applyRules();
        return applier;
    }

    /**
     * Pass the applier returned by applySDKRules; only the rule set held by that applier is
     * unapplied.
     */
    public void removeSDKRules(RuleSetApplier ruleSetApplier) {
        ruleSetApplier.unapplyRules();
    }

    /**
     * Maps each of the seven listed SDK constants to the boot constant of the same name, for
     * example REGEX to StringMatchBootType.REGEX.
     */
    public StringMatchBootType sdkStringMatchTypeToBootType(SDKStringMatchType sdkStringMatchType){
        StringMatchBootType returnType = null;

        switch(sdkStringMatchType){
            case STARTSWITH:
                returnType = StringMatchBootType.STARTSWITH;
                break;
            case ENDSWITH:
                returnType = StringMatchBootType.ENDSWITH;
                break;
            case CONTAINS:
                returnType = StringMatchBootType.CONTAINS;
                break;
            case EQUALS:
                returnType = StringMatchBootType.EQUALS;
                break;
            case REGEX:
                returnType = StringMatchBootType.REGEX;
                break;
            case INLIST:
                returnType = StringMatchBootType.INLIST;
                break;
            case NOT_EMPTY:
                returnType = StringMatchBootType.NOT_EMPTY;
                break;
            // Reached only by an SDK constant with no case above; the null return makes
            // getSDKRules skip the rule rather than fail.
            default:
                logger.warn("Found an unknown SDKStringMatchType in SdkPluginRuleApplier applyRules");
                return null;
        }

        return returnType;
    }

    /**
     * Each of the four class match types has two filter constructors: one narrowed by MethodInfo
     * when parameter classes were given, one using the method string match otherwise. For example,
     * INHERITS_FROM_CLASS with a null methodInfo builds MatchSuperClassNameFilter from the class
     * and method string matches.
     */
    public ClassMethodFilter getClassMethodFilterByType(SDKClassMatchType sdkClassMatchType, StringMatchBoot
                                                                                                        classStringMatchBoot, StringMatchBoot methodMatchStringBoot, MethodInfo methodInfo){
        ClassMethodFilter classMethodFilter = null;
        switch(sdkClassMatchType){
            case HAS_CLASS_ANNOTATION:
                if(methodInfo != null){
                    classMethodFilter =  new MatchClassAnnotationFilter(classStringMatchBoot, methodInfo);
                } else{
                    classMethodFilter = new MatchClassAnnotationFilter(classStringMatchBoot, methodMatchStringBoot);
                }
                break;
            case INHERITS_FROM_CLASS:
                if(methodInfo != null){
                    classMethodFilter = new MatchSuperClassNameFilter(classStringMatchBoot, methodInfo);
                } else{
                    classMethodFilter = new MatchSuperClassNameFilter(classStringMatchBoot, methodMatchStringBoot);
                }
                break;
            case IMPLEMENTS_INTERFACE:
                if(methodInfo != null){
                    classMethodFilter = new MatchInterfaceFilter(classStringMatchBoot, methodInfo);
                } else{
                    classMethodFilter = new MatchInterfaceFilter(classStringMatchBoot, methodMatchStringBoot);
                }
                break;
            case MATCHES_CLASS:
                if(methodInfo != null){
                    classMethodFilter = new MatchClassNameFilter(classStringMatchBoot, methodInfo);
                } else{
                    classMethodFilter = new MatchClassNameFilter(classStringMatchBoot, methodMatchStringBoot);
                }
                break;
            // A null filter here makes getSDKRules drop the rule.
            default:
                logger.warn("Found an unknown SDKClassMatchType in SdkPluginRuleApplier applyRules");
                return null;
        }
        return classMethodFilter;
    }

    /**
     * Called with the configured value; it logs, stores and pushes the new limit at once, so a
     * change applies without rebuilding any rules.
     */
    @NodeProperty(
            key = INSTRUMENTATION_SDK_CPM_LIMIT,
            description = "Hard limit for CPM on each Instrumentation SDK interceptor type",
            defaultValue = "60"
    )
    public void setInstrumentationSdkCpmLimit(int cpmLimit) {
        logger.info("setInstrumentationSdkCpmLimit: " + cpmLimit);
        this.instrumentationSdkCpmLimit = cpmLimit;
        updateSdkDispatchCpmLimits();
    }

    /**
     * Only dataCollectorDispatch receives the limit; the other bound dispatches are not updated by
     * this method.
     */
    private void updateSdkDispatchCpmLimits(){
        dataCollectorDispatch.updateCpmLimit(this.instrumentationSdkCpmLimit);
    }
}
