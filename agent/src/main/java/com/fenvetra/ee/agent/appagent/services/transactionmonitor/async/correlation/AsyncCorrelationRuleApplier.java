/*
 * Installs and maintains bytecode-instrumentation rules that link asynchronous work handed from
 * one thread to another. The constructor binds the interceptor instances. `init` reads the
 * transformation caps and registers for property changes. `configure` stores the XML config and
 * marks it pending. `start` parses that config and installs the fixed Synapse rules, the
 * reactive-streams rule set and, when an injector exists, the RxJava rules. The config-driven
 * thread-correlation rules are installed later through `applyRulesInPremain` or
 * `updateAndApplyRules`. Node-property setters, a strategy switch and changes to the include or
 * exclude lists re-parse or re-apply the rules; list changes outside premain also queue a
 * retransformation pass. `configure` must run before `start`, or an error is logged and no
 * correlation rules exist.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfigDataTypes;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationLimiter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.retransformation.BCIFixerService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams.ReactiveStreamsRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.RxJavaRuleApplier;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;

@NodePropertyListener(id = "AsyncCorrelationRuleApplier")
public class AsyncCorrelationRuleApplier implements IServicePropertyListener {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AsyncCorrelationRuleApplier");
    /**
     * `<init>` is the JVM's internal name for constructors, so this matches the constructor of the
     * Synapse worker class.
     */
    private static final String CONSTRUCTOR_METHOD = "<init>";
    private static final String RUN_METHOD = "run";

    /**
     * These defaults seed the volatile caps and the limiter built in the constructor.
     */
    private static final int DEFAULT_MAX_ASYNC_TRANSFORMED_CLASSES = 100;
    private static final int DEFAULT_MAX_ASYNC_TRANSFORMED_CLASSES_BY_PACKAGE = 50;

    /**
     * The setters clamp to these bounds: a requested 1500 becomes 1000 for the total cap, and 700
     * becomes 500 for the per-package cap.
     */
    public static final int DEFAULT_MAX_ASYNC_TRANSFORMED_CLASSES_UPPER_BOUND = 1000;
    public static final int DEFAULT_MAX_ASYNC_TRANSFORMED_CLASSES_BY_PACKAGE_UPPER_BOUND = 500;

    private final AsyncRuleHelper asyncRuleHelper;

    /**
     * Holds the config-driven thread-correlation rules. Each `applyRulesIfEnabled` call rebuilds
     * its whole set between `startApplyingNewSet` and `finishApplyingNewSet`. It is null until
     * `start` creates it.
     */
    private BCIRuleApplier ruleApplier;
    // Applies the Synapse rules, which are installed only once.
    private BCIRuleApplier sharedRuleApplier;
    /**
     * `configure` hands the XML to `updateRulesFromConfig` through these two fields; the flag
     * makes parsing happen once per new config or strategy switch.
     */
    private Element lastConfig;
    private boolean configPending;
    /**
     * Stays null until the first parse, and `applyRulesIfEnabled` does nothing while it is null.
     * The previous value is passed into each new parse.
     */
    private CustomActivityRulesConfig customActivityRulesConfig;
    private BCIFixerService bciFixerService;
    /**
     * Copied in `start` and passed to every later parse of the config.
     */
    private boolean newAsyncMetricsEnabled;
    /**
     * Chooses which config element is parsed: `fork-config` when true, `async-config` when false.
     */
    private boolean useConstructorInstrumentation;
    private final IAgentScheduledExecutorService scheduler;
    /**
     * Volatile, so values written by the property setters are visible to readers on other threads.
     */
    private volatile int maxAsyncTransformedClasses = DEFAULT_MAX_ASYNC_TRANSFORMED_CLASSES;
    private volatile int maxAsyncTransformedClassesByPackage = DEFAULT_MAX_ASYNC_TRANSFORMED_CLASSES_BY_PACKAGE;

    private RuleSetApplier reactiveRuleApplier;
    private RuleSetApplier additionalReactiveRuleApplier;
    /**
     * The base set starts as true because `start` applies it. The additional set starts as false
     * because `start` leaves it unapplied.
     */
    private volatile boolean reactiveRulesEnabled = true;
    private volatile boolean additionalReactiveRulesEnabled = false;

    /**
     * Built from the default caps and kept in step by the two setters. Only fork-config parsing
     * receives it.
     */
    private final TransformationLimiter transformationLimiter;

    /**
     * Stays null when no injector is available; `start` then skips the RxJava rules.
     */
    private RxJavaRuleApplier rxJavaRuleApplier;

    public AsyncCorrelationRuleApplier(AsyncInstrumentationStrategy asyncInstrumentationStrategy,
                                       AsyncRuleHelper asyncRuleHelper) {
        // Uses the agent-wide scheduler and lets the strategy decide between constructor and
        // executor instrumentation.
        this(AgentSchedulerManager.getAgentGlobalScheduler(),
                asyncRuleHelper,
                asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync());
    }

    protected AsyncCorrelationRuleApplier(IAgentScheduledExecutorService scheduler,
                                          AsyncRuleHelper asyncRuleHelper,
                                          boolean useConstructor) {
        this.useConstructorInstrumentation = useConstructor;

        // Binding happens here, before `start` applies any rule that names one of these
        // interceptor classes.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new AsyncHandOffIdentificationInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new AsyncHandOffExecutionInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SynapseCallbackIdentificationInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SynapseCallbackExecutionInterceptor());

        // When the injector is null, the injected interceptors and the RxJava applier are never
        // bound.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncCaptureSuppressionInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncTaskAnnouncementVersatileInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncTaskArg1AnnouncementInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncTaskCalleeAnnouncementInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncTaskArg1CancellationInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncTaskCalleeCancellationInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncTaskExecutionInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.threadPoolShutdownInterceptor());

            rxJavaRuleApplier = dagger.rxJavaRuleApplier();
        }

        // The field initialisers have already run, so the limiter starts at 100 total and 50 per
        // package until `init` or a node property changes them.
        transformationLimiter = new TransformationLimiter(
                maxAsyncTransformedClasses, maxAsyncTransformedClassesByPackage);
        this.scheduler = scheduler;
        this.asyncRuleHelper = asyncRuleHelper;

    }

    /**
     * Each cap is parsed with its current value as the fallback, then sent through its setter so
     * the negative check and the upper bound apply. The log shows the parsed number, so a
     * configured 5000 is logged as 5000 while the stored cap becomes 1000.
     */
    public void init(IServiceConfig serviceConfig, IConfigManager configManager) {
        // Registering first means `servicePropertyChanged` receives later changes to the include
        // and exclude lists.
        configManager.registerConfigPropertyChangeListener(this);

        int maxAsyncTransformedClasses = StringOperations.safeParseInteger(serviceConfig.getConfigProperties().get(
                "max-async-transformed-classes"), this.maxAsyncTransformedClasses);
        setMaxAsyncTransformedClasses(maxAsyncTransformedClasses);
        logger.info("TMS.Configure >> [maxAsyncTransformedClasses] to " + Integer.toString(maxAsyncTransformedClasses));

        int maxAsyncTransformedClassesByPackage = StringOperations.safeParseInteger(serviceConfig.getConfigProperties().get(
                "max-async-transformed-classes-by-package"), this.maxAsyncTransformedClassesByPackage);
        setMaxAsyncTransformedClassesByPackage(maxAsyncTransformedClassesByPackage);
        logger.info("TMS.Configure >> [maxAsyncTransformedClassesByPackage] to " + Integer.toString(maxAsyncTransformedClassesByPackage));
    }

    public int getMaxAsyncTransformedClasses() {
        return this.maxAsyncTransformedClasses;
    }

    public int getMaxAsyncTransformedClassesByPackage() {
        return this.maxAsyncTransformedClassesByPackage;
    }

    @NodeProperty(key = "max-async-transformed-classes",
            description = "Node Property for setting max async transformed classes",
            defaultValue = "100")
    public void setMaxAsyncTransformedClasses(int value) {
        // Examples: -1 leaves the cap at its old value, 1200 stores 1000, and 300 stores 300. The
        // limiter and the field are always updated together, so the getter reports the limit
        // actually enforced.
        int maxUpperBound = DEFAULT_MAX_ASYNC_TRANSFORMED_CLASSES_UPPER_BOUND;
        String propertyName = "max-async-transformed-classes";
        if(value < 0) {
            logger.info("Node Property "+ propertyName + " cannot be negative; Value NOT updated to " + value);
        } else if (value > maxUpperBound){
            logger.info("Node Property MAX_ASYNC_TRANSFORMED_CLASSES above safe bound (0, "+maxUpperBound+"); Value updated to max: "+maxUpperBound);
            transformationLimiter.setMaxTransformations(maxUpperBound);
            this.maxAsyncTransformedClasses = maxUpperBound;
        } else {
            logger.info("Updating Node Property "+ propertyName + " to value " + value);
            transformationLimiter.setMaxTransformations(value);
            this.maxAsyncTransformedClasses = value;
        }
    }

    @NodeProperty(key = "max-async-transformed-classes-by-package",
            description = "Node Property for setting max async transformed classes by package",
            defaultValue = "50")
    public void setMaxAsyncTransformedClassesByPackage(int value) {
        // Same pattern as the total cap, with a bound of 500: -3 is ignored, 700 stores 500, and
        // 40 stores 40 in both the limiter and the field.
        int maxUpperBound = DEFAULT_MAX_ASYNC_TRANSFORMED_CLASSES_BY_PACKAGE_UPPER_BOUND;
        String propertyName = "max-async-transformed-classes-by-package";
        if(value < 0) {
            logger.info("Node Property "+ propertyName + " cannot be negative; Value NOT updated to " + value);
        } else if (value > maxUpperBound){
            logger.info("Node Property MAX_ASYNC_TRANSFORMED_CLASSES_BY_PACKAGE above safe bound (0, "+maxUpperBound+"); Value updated to max: "+maxUpperBound);
            transformationLimiter.setMaxTransformationsPerPackagePrefix(maxUpperBound);
            this.maxAsyncTransformedClassesByPackage = maxUpperBound;

        } else {
            logger.info("Updating Node Property "+ propertyName + " to value " + value);
            transformationLimiter.setMaxTransformationsPerPackagePrefix(value);
            this.maxAsyncTransformedClassesByPackage = value;

        }
    }

    public CustomActivityRulesConfig getConfig() {
        return customActivityRulesConfig;
    }

    /**
     * Parses any pending config but does not apply the thread-correlation rules. Those wait for
     * `applyRulesInPremain` or `updateAndApplyRules`, which need `ruleApplier` to exist and so
     * must come after this call.
     */
    public void start(BCIFixerService bciFixerService, IBCIEngineService bciEngine, boolean newAsyncMetricsEnabled) {
        this.bciFixerService = bciFixerService;
        this.newAsyncMetricsEnabled = newAsyncMetricsEnabled;
        // Both appliers must exist before any rule is applied or removed; `removeAllRules` and
        // `applyRulesIfEnabled` dereference them directly.
        ruleApplier = new BCIRuleApplier(logger, bciEngine, true);
        sharedRuleApplier = new BCIRuleApplier(logger, bciEngine);
        if (lastConfig != null) {
            updateRulesFromConfig();
        } else {
            logger.error("Configure was not called before start!");
        }
        // Synapse rules are installed whether or not a config arrived.
        applyOtherRules();

        // The reactive rule sets are built with the strategy in force at start; a later
        // `switchInstrumentationStrategy` re-parses only the correlation config and leaves these
        // as they are.
        ReactiveStreamsRules reactiveStreamsRules = new ReactiveStreamsRules(this.useConstructorInstrumentation);
        reactiveRuleApplier = new RuleSetApplier(logger, bciEngine, reactiveStreamsRules.getReactiveRules());
        additionalReactiveRuleApplier = new RuleSetApplier(logger, bciEngine, reactiveStreamsRules.getAdditionalReactiveRules());
        // Only the base set is applied, which matches the initial values of the two enabled flags.
        reactiveRuleApplier.applyRules();

        // Interceptors are bound before the RxJava rules that use them are applied.
        if (rxJavaRuleApplier != null) {
            rxJavaRuleApplier.bindInterceptors();
            rxJavaRuleApplier.apply();
        }
    }

    /**
     * During premain the config is still parsed, but `applyRulesIfEnabled(false)` returns without
     * installing anything.
     */
    public void updateAndApplyRules() {
        updateRulesFromConfig();
        applyRulesIfEnabled(false);
    }

    /**
     * Does nothing unless the flag is set. Clearing it afterwards stops repeated calls from
     * re-parsing the same XML. `getConfig()` passes the previous result into the helper.
     */
    private void updateRulesFromConfig() {
        if (configPending) {
            if (useConstructorInstrumentation) {
                logger.info("Constructor instrumentation will be used to capture async tasks");
                customActivityRulesConfig = parseForkConfigXmlIntoCustomActivityRulesConfig(lastConfig, "fork-config", newAsyncMetricsEnabled, getConfig());
            } else {
                logger.info("Executor instrumentation will be used to capture async tasks");
                customActivityRulesConfig = parseAsyncConfigXmlIntoCustomActivityRulesConfig(lastConfig, "async-config", newAsyncMetricsEnabled, getConfig());
            }
            configPending = false;
        }
    }

    /**
     * Fork-config parsing receives the shared limiter, so the caps set through the node properties
     * reach it; async-config parsing does not.
     */
    CustomActivityRulesConfig parseForkConfigXmlIntoCustomActivityRulesConfig(Element configRoot, String configElementName,
                                                                              boolean newAsyncMetricsEnabled, CustomActivityRulesConfig customActivityRulesConfig) {
        return asyncRuleHelper.parseForkConfigXmlIntoCustomActivityRulesConfig(configRoot, configElementName,
                transformationLimiter, newAsyncMetricsEnabled, customActivityRulesConfig);
    }

    CustomActivityRulesConfig parseAsyncConfigXmlIntoCustomActivityRulesConfig(Element configRoot, String configElementName,
                                                                               boolean newAsyncMetricsEnabled, CustomActivityRulesConfig customActivityRulesConfig) {
        return asyncRuleHelper.parseAsyncConfigXmlIntoCustomActivityRulesConfig(configRoot, configElementName,
                newAsyncMetricsEnabled, customActivityRulesConfig);
    }

    /**
     * Forces installation even while the agent is still in premain.
     */
    public void applyRulesInPremain() {
        applyRulesIfEnabled(true);
    }

    /**
     * Returns early if no config has been parsed, or if the call is not forced and the agent is in
     * premain. A disabled config still runs the start and finish calls with no rules in between,
     * the same empty pair `removeAllRules` uses.
     */
    private void applyRulesIfEnabled(boolean forceIfInPremain) {
        if (this.customActivityRulesConfig == null) {
            return;
        }
        if (!forceIfInPremain && AgentProperties.getInstance().isInPreMain()) {
            return;
        }

        try {
            ruleApplier.startApplyingNewSet();

            if (customActivityRulesConfig.isEnabled()) {
                for (AClassTransformationRule rule : customActivityRulesConfig.getRulesToApply()) {
                    logger.info("Adding thread correlation rule: " + rule);
                    ruleApplier.applyInterceptor(rule);
                }
            }

            ruleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            // The failure is reported with this class and method as its label, and the method
            // returns normally.
            e.sendError(logger, this.getClass().getSimpleName() + ".applyRulesIfEnabled()");
        }
    }



    /**
     * All four Synapse rules form a single set on the shared applier, started and finished once.
     */
    private void applyOtherRules() {
        // Synapse rules go through the shared rule applier, separate from the thread correlation rules.
        try {
            sharedRuleApplier.startApplyingNewSet();

            applySynapseCallbackRule();
            applySynapseMediationRule();

            sharedRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".applySynapseRules()");
        }
    }


    /**
     * Both rules share one context. `addCallback` on the callback receiver is tied to the
     * identification interceptor, and `handleMessage` is tied to the execution interceptor.
     */
    private void applySynapseCallbackRule() {
        CustomActivityRuleContext ruleContext = new CustomActivityRuleContext();
        ruleContext.setNamingOperationAndType("Synapse Callbacks", 4);
        ruleContext.setParsedFromXml(false);
        ruleContext.setRetentionCountConfig(null);

        MatchClassNameFilter filter = new MatchClassNameFilter("org.apache.synapse.core.axis2.SynapseCallbackReceiver",
                new StringMatchBoot(StringMatchBootType.EQUALS, "addCallback"));
        TransformationRule rule = new TransformationRule(filter, SynapseCallbackIdentificationInterceptor.class);
        rule.setTransformationRuleContext(ruleContext);
        sharedRuleApplier.applyInterceptor(rule);

        MatchClassNameFilter filter1 = new MatchClassNameFilter("org.apache.synapse.core.axis2.SynapseCallbackReceiver",
                new StringMatchBoot(StringMatchBootType.EQUALS, "handleMessage"));
        TransformationRule rule1 = new TransformationRule(filter1, SynapseCallbackExecutionInterceptor.class);
        rule1.setTransformationRuleContext(ruleContext);

        sharedRuleApplier.applyInterceptor(rule1);
    }

    /**
     * The `MediatorWorker` constructor is tied to the hand-off identification interceptor and its
     * `run` method to the execution interceptor, pairing the point where a task is created with
     * the point where it runs.
     */
    private void applySynapseMediationRule() {
        CustomActivityRuleContext ruleContext = new CustomActivityRuleContext();
        ruleContext.setNamingOperationAndType("Synapse Mediation", 4);
        ruleContext.setParsedFromXml(false);
        ruleContext.setRetentionCountConfig(null);

        MatchClassNameFilter filter = new MatchClassNameFilter("org.apache.synapse.mediators.MediatorWorker",
                new StringMatchBoot(StringMatchBootType.EQUALS, CONSTRUCTOR_METHOD));
        TransformationRule rule = new TransformationRule(filter, AsyncHandOffIdentificationInterceptor.class);
        rule.setTransformationRuleContext(ruleContext);
        sharedRuleApplier.applyInterceptor(rule);

        MatchClassNameFilter filter1 = new MatchClassNameFilter("org.apache.synapse.mediators.MediatorWorker",
                new StringMatchBoot(StringMatchBootType.EQUALS, RUN_METHOD));
        TransformationRule rule1 = new TransformationRule(filter1, AsyncHandOffExecutionInterceptor.class);
        rule1.setTransformationRuleContext(ruleContext);

        sharedRuleApplier.applyInterceptor(rule1);
    }

    /**
     * With a null config or no custom config, the stored XML and the pending flag are left
     * unchanged.
     */
    void configure(IServiceConfig serviceConfig) {
        if (serviceConfig != null && serviceConfig.getCustomConfig() != null) {
            configure(serviceConfig.getCustomConfig());
        }
    }

    /**
     * Config types other than XML are ignored. An XML element replaces the stored one and waits
     * for the next `start` or `updateAndApplyRules` to be parsed.
     */
    void configure(IServiceConfigData serviceConfigData) {
        ServiceConfigDataTypes type = serviceConfigData.getConfigType();
        if (type == ServiceConfigDataTypes.XML) {
            lastConfig = (Element) serviceConfigData.getConfigElement();
            configPending = true;
        }
    }

    /**
     * Acts only on a real change. Setting the flag forces the stored XML to be parsed again under
     * the other element name; for example, true to false re-parses `async-config` and reapplies
     * the rules.
     */
    public void switchInstrumentationStrategy(boolean constructorStrategy) {
        if (useConstructorInstrumentation != constructorStrategy) {
            useConstructorInstrumentation = constructorStrategy;
            configPending = true;
            updateAndApplyRules();
        }
    }

    /**
     * The job is scheduled with zero delay, so it runs on a scheduler thread rather than the
     * caller's. `rulesChanged` is called before `runOnce` within that job.
     */
    private void scheduleBCIFixer() {
        logger.info("Running retransformation for thread correlation");
        scheduler.schedule(new IAgentRunnable() {
            @Override
            public void run() {
                bciFixerService.rulesChanged();
                bciFixerService.runOnce();
            }
        }, 0L, AgentTimeUnit.SECONDS);
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        logger.info("Applying property " + propertyName + " [" + newPropertyValue + "] premain? " +
                AgentProperties.getInstance().isInPreMain());

        boolean scheduleFixer = false;

        if (propertyName.equals("thread-correlation-classes")) {
            List<String> includes = StringOperations.parseCommaSeparatedString(newPropertyValue);
            List<StringMatch> newStringMatches = new ArrayList<StringMatch>(includes.size());
            for (String include : includes) {
                newStringMatches.add(new StringMatch(StringMatchType.STARTSWITH, include));
            }
            customActivityRulesConfig.replaceACNCPIncludes(newStringMatches);
            applyRulesIfEnabled(false);
            scheduleFixer = true;
        } else if (propertyName.equals("thread-correlation-classes-exclude")) {
            List<String> excludes = StringOperations.parseCommaSeparatedString(newPropertyValue);
            List<StringMatch> newStringMatches = new ArrayList<StringMatch>(excludes.size());
            for (String exclude : excludes) {
                newStringMatches.add(new StringMatch(StringMatchType.STARTSWITH, exclude));
            }
            customActivityRulesConfig.replaceACNCPExcludes(newStringMatches);
            applyRulesIfEnabled(false);
            scheduleFixer = true;
        }

        // In premain the reapply above was skipped, so no retransformation pass is queued either.
        if (scheduleFixer && !AgentProperties.getInstance().isInPreMain()) {
            scheduleBCIFixer();
        }
    }

    /**
     * Installs an empty set on both appliers. The reactive and RxJava rules are left in place.
     */
    public void removeAllRules() {
        try {
            sharedRuleApplier.startApplyingNewSet();
            sharedRuleApplier.finishApplyingNewSet();

            ruleApplier.startApplyingNewSet();
            ruleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".removeAllRules()");
        }
    }


    /**
     * A repeated value returns at once. The additional set follows the base set only when its own
     * flag is on. For example, turning this off with additional on removes both sets but keeps the
     * additional flag, so turning it back on reapplies both.
     */
    @NodeProperty(
            key = "apply-reactive-rules",
            description = "Apply Reactive Streams rules",
            defaultValue = "true")
    public void applyReactiveRules(boolean flag) {
        if(flag == reactiveRulesEnabled) {
            return;
        }
        if (flag) {
            reactiveRuleApplier.applyRules();
            if (additionalReactiveRulesEnabled) {
                additionalReactiveRuleApplier.applyRules();
            }
        } else {
            reactiveRuleApplier.unapplyRules();
            if (additionalReactiveRulesEnabled) {
                additionalReactiveRuleApplier.unapplyRules();
            }
        }
        reactiveRulesEnabled = flag;
    }

    /**
     * Applies the additional set only while the base set is enabled; otherwise the set is removed
     * if its flag was on. The flag is stored regardless, so `true` while the base set is off is
     * remembered and later applied by `applyReactiveRules(true)`.
     */
    @NodeProperty(
            key = "apply-additional-reactive-rules",
            description = "Apply additional Reactive Streams rules",
            defaultValue = "false")
    public void applyAdditionalReactiveRules(boolean flag) {
        if (flag && reactiveRulesEnabled) {
            additionalReactiveRuleApplier.applyRules();
        } else if (additionalReactiveRulesEnabled) {
            additionalReactiveRuleApplier.unapplyRules();
        }
        additionalReactiveRulesEnabled = flag;
    }

    /**
     * These accessors expose the reactive appliers and flags to subclasses and same-package code.
     */
    protected RuleSetApplier getReactiveRuleApplier() {
        return reactiveRuleApplier;
    }

    protected RuleSetApplier getAdditionalReactiveRuleApplier() {
        return additionalReactiveRuleApplier;
    }

    protected boolean isReactiveRulesEnabled() {
        return reactiveRulesEnabled;
    }

    protected boolean isAdditionalReactiveRulesEnabled() {
        return additionalReactiveRulesEnabled;
    }
}
