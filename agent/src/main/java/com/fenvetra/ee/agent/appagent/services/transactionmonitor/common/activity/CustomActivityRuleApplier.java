/*
 * Turns custom activity correlation definitions into bytecode instrumentation rules and rebuilds
 * them when their sources change. Rules come from three places: a version-specific XML file that
 * wins over a global one, an XML string in a node property, and built-in framework XML resources
 * named in a comma-separated property. Each source is parsed into an ActivitiesConfig, and every
 * producer or consumer entry in it becomes one or two TransformationRule or BCIMatchRule objects,
 * each tied to an interceptor class and a context. File rules and node-property rules share one
 * BCIRuleApplier, and built-in framework rules use a second, so each group can be cleared and
 * rebuilt on its own. The appliers are created in start, so start must run before any apply,
 * remove or change callback uses them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigFileChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleHelper;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.BCIMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.agent.appagent.services.retransformation.BCIFixerService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.CustomActivityRulesConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.CustomAsyncExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.CustomExitPointDefinitionManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.CustomExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.ExitPointRuleContext;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityProducerConsumerConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.dtoconvert.POJOMatchConverter;
import com.fenvetra.ee.util.dtoconvert.POJOMethodDefinitionConvert;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.string.StringOperations;

import dagger.CustomImpl;
import dagger.IncludeDependency;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Gets file change events for both XML files and service property changes through its listener
 * interfaces, and node property values through the annotated setters.
 */
@Singleton
@CustomImpl
public class CustomActivityRuleApplier implements IConfigFileChangeListener, IServicePropertyListener {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CustomActivityRuleApplier");
    /**
     * Holds rules built either from the XML files or from the node-property XML string; whichever
     * of the two was applied last replaces the other's set. It is null until start runs.
     */
    private BCIRuleApplier customXMLRuleApplier;
    /**
     * Holds rules from the built-in framework resources listed in enablePropValue; created in
     * start.
     */
    private BCIRuleApplier knownFrameworkRuleApplier;
    private final BCIFixerService bciFixerService;
    /**
     * Path in the conf directory, checked first when loading rules from files.
     */
    private final String versionSpecificFileName;
    /**
     * Path in the base conf directory, used only when the version-specific file is missing or
     * parses as default.
     */
    private final String globalFileName;
    private final IConfigManager configManager;
    private final IBCIEngineService bciEngine;
    private final IAgentScheduledExecutorService agentGlobalScheduler;
    /**
     * Last comma-separated framework list seen, where null means none; setEnableAsync and
     * servicePropertyChanged compare new values against it to skip a rebuild when nothing changed.
     */
    private String enablePropValue;
    private final CustomExitPointDefinitionManager customExitPointDefinitionManager;
    private final IJava9Util java9Util;

    /**
     * Last XML string applied from the node property, which setCustomActivityRules compares
     * against to skip an identical re-apply.
     */
    public String customActivityRulesFromNodeProperty;
    /**
     * True while the current custom set came from the node property and false after a file-based
     * apply, so an unchanged property value is applied again once the files have replaced its
     * rules.
     */
    public boolean isConfigFromNodeProperty;

    private static final String ENABLE_ASYNC_PROP_NAME = "enable-async-correlation-for";
    /**
     * Classpath folder of built-in framework rule files; a framework named "x" is loaded from
     * "async/x.xml".
     */
    private static final String ASYNC_CONF_DIR = "async/";
    private static final String XML_FILETYPE = ".xml";
    private static final String CUSTOM_ACTIVITY_FILE_NAME = "custom-activity-correlation.xml";

    private static final String CUSTOM_ACTIVITY_RULES_NODE_PROPERTY = "custom-activity-correlation-rules";
    /**
     * Used when the node property is empty; the element holds no producer or consumer entries.
     */
    private static final String DEFAULT_CUSTOM_ACTIVITY_RULE = "<activities> </activities>";

    /**
     * Builds both file paths from the install manager, registers this object for change events on
     * each path, and binds the interceptor instances from the container. All of this happens in
     * the constructor, before start creates the appliers.
     */
    @Inject
    public CustomActivityRuleApplier(BCIFixerService bciFixerService, IBCIEngineService bciEngine, IAgentInstallManager installManager,
                                     @IncludeDependency IConfigManager configManager,
                                     IAgentSchedulerManager agentSchedulerManager,
                                     @IncludeDependency CustomExitPointDefinitionManager customExitPointDefinitionManager,
                                     ActivityInterceptorContainer activityInterceptorContainer, IJava9Util java9Util) {
        this.bciFixerService = bciFixerService;
        this.bciEngine = bciEngine;
        this.versionSpecificFileName = installManager.getConfDirectory() + File.separator + CUSTOM_ACTIVITY_FILE_NAME;
        this.globalFileName = installManager.getBaseConfDirectory() + File.separator + CUSTOM_ACTIVITY_FILE_NAME;
        this.java9Util = java9Util;
        this.enablePropValue = null;
        this.agentGlobalScheduler = agentSchedulerManager.getAgentGlobalScheduler();
        this.customExitPointDefinitionManager = customExitPointDefinitionManager;
        if (logger.isTraceEnabled()) {
            logger.trace("Version specific custom-activity-correlation.xml file name - " + versionSpecificFileName);
            logger.trace("Global custom-activity-correlation.xml file name - " + globalFileName);
        }
        this.configManager = configManager;
        // Both paths notify the same listener, and onChange reloads without looking at which file
        // fired, because parseConfigAndApplyRules chooses between the two files itself.
        configManager.registerConfigFileChange(versionSpecificFileName, this);
        configManager.registerConfigFileChange(globalFileName, this);

        // These ten bound instances are of the interceptor classes that applyProducerRule and
        // applyConsumerRule name in the rules they build.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(activityInterceptorContainer.getActivityInProcessProducerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(activityInterceptorContainer.getActivityProducerOutgoingCorrelationInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(activityInterceptorContainer.getActivityProducerMultiExitInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(activityInterceptorContainer.getActivityInProcessConsumerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(activityInterceptorContainer.getActivityConsumerReadStartTransactionInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(activityInterceptorContainer.getActivityMarkerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(activityInterceptorContainer.getActivityConsumerReadInitTransactionInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(activityInterceptorContainer.getActivityLoopEntryPointInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(activityInterceptorContainer.getActivityProcessingLoopInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(activityInterceptorContainer.getActivityConsumerPOJOEntryPointInterceptor());

    }

    /**
     * Applies rules for custom activity xml files (version specific and/or global) as well as
     * for built-in framework rules enabled via node property.
     */
    private void applyRules() {
        logger.trace("Applying custom activity rules...");
        applyRules(true);

    }

    /**
     * Both callers pass true, so the inPreMain check never stops them; a false argument would skip
     * applying while the agent is in premain. The file-based custom set is applied first, then the
     * built-in framework set, each on its own applier.
     */
    private void applyRules(boolean forceIfInPremain) {
        boolean inPreMain = AgentProperties.getInstance().isInPreMain();
        if (logger.isTraceEnabled()) {
            logger.trace("In apply rules, forceIfInPremain=" + forceIfInPremain + ", inPreMain=" + inPreMain);
        }
        if ((forceIfInPremain || !inPreMain)) {
            logger.trace("Applying custom activity rules");
            applyCustomRules(customXMLRuleApplier);
            applyKnownFrameworkRules(knownFrameworkRuleApplier, enablePropValue);
        }
    }


    /**
     * Parses out XML if it exists and applies found rules.
     */
    void applyCustomRules(BCIRuleApplier ruleApplier) {
        logger.trace("Applying custom rules");
        // Marks the custom set as file-sourced, so a later setCustomActivityRules call applies its
        // value even when the value is unchanged.
        this.isConfigFromNodeProperty=false;
        parseConfigAndApplyRules(ruleApplier);

    }
    /**
     * Parses custom activity correlation xml rules from node property value string.
     */

    void applyCustomRulesFromNodeProperty(BCIRuleApplier ruleApplier, String customActivityRulesFromNodeProperty) {
        logger.trace("Applying custom rules from Node Property");
        // The flag is set before parsing, so it reads true even if parsing then fails.
        this.isConfigFromNodeProperty=true;
        parseConfigFromNodePropertyAndApplyRules(ruleApplier,customActivityRulesFromNodeProperty);

    }
    /**
     * Rebuilds the whole framework set: everything applied between start and finish becomes the
     * new set, so the list "a,b" yields rules from async/a.xml and then from async/b.xml. An empty
     * or null list still runs start and finish with nothing in between, which leaves the set
     * empty. An UnableToRetransformException is reported through sendError instead of being
     * thrown.
     */
    public void applyKnownFrameworkRules(BCIRuleApplier ruleApplier, String frameworksToEnable) {
        try {
            ruleApplier.startApplyingNewSet();

            logger.debug("Applying built-in framework rules: " + frameworksToEnable);
            if (!StringOperations.isEmpty(frameworksToEnable)) {
                String[] asArray = StringOperations.parseCommaSeparatedStringToArray(frameworksToEnable);
                for (String framework : asArray) {
                    // The lookup goes through this class's own class loader, so framework files
                    // must be on its classpath.
                    InputStream is = getClass().getClassLoader().getResourceAsStream(ASYNC_CONF_DIR + framework + XML_FILETYPE);
                    if (is != null) {
                        ActivitiesConfig activitiesConfig = CustomActivityXmlConfigParser.parseXmlFromStream(is, framework);
                        applyActivitiesConfig(activitiesConfig, ruleApplier);
                        logger.debug("Successfully applied rules for " + framework);
                    } else {
                        // An unknown name is logged and skipped, and the remaining names are still
                        // processed.
                        logger.error("Invalid entry in " + ENABLE_ASYNC_PROP_NAME + " configuration, framework " + framework + " unknown.");
                    }
                }
            }
            ruleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".applyKnownFrameworkRules()");
        }

    }
    /**
     * Chooses one file. The version-specific file wins unless it parses as default; otherwise the
     * global file is used unless it is default too. Example: the version file exists but is
     * default while the global file has entries, so the global rules are applied; if both are
     * default, the new set is empty.
     */
    private void parseConfigAndApplyRules(BCIRuleApplier ruleApplier) {
        try {
            ruleApplier.startApplyingNewSet();
            // The inner finally still calls finishApplyingNewSet when parsing throws, so the set
            // started above gets closed.
            try {
                ActivitiesConfig activitiesConfig = null;
                if (new File(versionSpecificFileName).exists()) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Version specific config file exists! Using to configure activity correlation.");
                    }
                    ActivitiesConfig versionSpecificActivitiesConfig = CustomActivityXmlConfigParser.parseXmlFromFile(versionSpecificFileName);
                    // A default config counts as absent here, so an empty version-specific file
                    // does not hide the global file.
                    if (!versionSpecificActivitiesConfig.isDefault()) {
                        activitiesConfig = versionSpecificActivitiesConfig;
                    }
                }

                if (activitiesConfig == null && new File(globalFileName).exists()) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Global config file exists! Using to configure activity correlation.");
                    }
                    activitiesConfig = CustomActivityXmlConfigParser.parseXmlFromFile(globalFileName);
                    // Clearing it means a default global config applies nothing, and the finished
                    // set is empty.
                    if (activitiesConfig.isDefault()) {
                        activitiesConfig = null;
                    }
                }


                if (activitiesConfig != null) {
                    applyActivitiesConfig(activitiesConfig, ruleApplier);
                }
            } finally {
                ruleApplier.finishApplyingNewSet();
            }
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".parseConfigAndApplyRules()");

        }
    }
    /**
     * Applies custom activity correlation rules based on config from node property.
     */
    private void parseConfigFromNodePropertyAndApplyRules(BCIRuleApplier ruleApplier, String customActivityRulesFromNodeProperty) {
        try {
            ruleApplier.startApplyingNewSet();
            ActivitiesConfig activitiesConfig = CustomActivityXmlConfigParser.parseXmlFromString(customActivityRulesFromNodeProperty,CUSTOM_ACTIVITY_RULES_NODE_PROPERTY);
            if (activitiesConfig!= null) {
                applyActivitiesConfig(activitiesConfig, ruleApplier);
            }
            ruleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".parseConfigFromNodePropertyAndApplyRules()");
        }
    }

    /**
     * Sends each entry either to producer or to consumer handling by its producer flag, so there
     * is no third kind. The naming rules and the class-match filter of the whole config go to
     * every entry. A null config or a null entry array applies nothing.
     */
    private void applyActivitiesConfig(ActivitiesConfig activitiesConfig, BCIRuleApplier ruleApplier) {

        if (null != activitiesConfig) {
            ActivityProducerConsumerConfiguration[] activityProducerConsumerConfigurations = activitiesConfig.getActivityProducerConsumerConfigurations();
            if (null != activityProducerConsumerConfigurations) {
                for (int i = 0; i < activityProducerConsumerConfigurations.length; i++) {
                    if (activityProducerConsumerConfigurations[i].isActivityProducer()) {
                        applyProducerRule(activityProducerConsumerConfigurations[i], activitiesConfig.getNamingRules(), activitiesConfig.getRulesConfig(), ruleApplier);
                    } else {
                        applyConsumerRule(activityProducerConsumerConfigurations[i], activitiesConfig.getNamingRules(), activitiesConfig.getRulesConfig(), ruleApplier);
                    }
                }
            }
        }
    }

    /**
     * Takes the first matching branch in this order: in-process, split exit, exit-point
     * definition, then plain producer. An entry flagged both in-process and split exit is handled
     * as in-process only.
     */
    private void applyProducerRule(ActivityProducerConsumerConfiguration producerConfig, CustomActivityNamingRule[] namingRules,
                                   CustomActivityRulesConfig classMatchFilter, BCIRuleApplier ruleApplier) {

        // The in-process context uses the naming rules; the split-exit context below is built from
        // the producer config alone.
        if (producerConfig.isInProcess()) {
            POJOMethodDefinition pojoMethodDefinition = producerConfig.getInstrumentationConfig();
            ClassMethodFilter classMethodFilter = createClassMethodFilter(pojoMethodDefinition, classMatchFilter);
            CustomActivityContext activityContext = CustomActivityContextHelper.createProducerInProcessContext(producerConfig, namingRules);
            TransformationRule instrumentationRule = new TransformationRule(classMethodFilter, ActivityInProcessProducerInterceptor.class);
            instrumentationRule.setTransformationRuleContext(activityContext);
            ruleApplier.applyInterceptor(instrumentationRule);
            logger.info("Applying rule " + instrumentationRule);
        } else if (producerConfig.isSplitExit()) {
            POJOMethodDefinition pojoMethodDefinition = producerConfig.getInstrumentationConfig();
            ClassMethodFilter classMethodFilter = createClassMethodFilter(pojoMethodDefinition, classMatchFilter);
            CustomActivityContext activityContext = CustomActivityContextHelper.createProducerSplitExitContext(producerConfig);
            TransformationRule instrumentationRule = new TransformationRule(classMethodFilter, ActivityProducerMultiExitInterceptor.class);
            instrumentationRule.setTransformationRuleContext(activityContext);
            ruleApplier.applyInterceptor(instrumentationRule);
            logger.info("Applying rule " + instrumentationRule);

        } else if (producerConfig.getExitPointDefinition() != null) {
            CustomExitPointDefinition customExitPointDefinition = producerConfig.getExitPointDefinition();
            // The definition is registered with the manager before the rule that carries its id
            // and type is applied.
            customExitPointDefinitionManager.addCustomActivityExitPointDefinition(customExitPointDefinition);

            ExitPointRuleContext exitPointRuleContext = new ExitPointRuleContext(customExitPointDefinition.getId(), customExitPointDefinition.getType());
            // The async flag picks the interceptor, which is given as a class-name string, and the
            // rule is built from a boot-side copy of the method definition.
            String interceptorClassName = producerConfig.isAsync() ? CustomAsyncExitPointInterceptor.class.getName() : CustomExitPointInterceptor.class.getName();
            BCIMatchRule bciMatchRule = BCIMatchRule.fromPOJOMethodDefinition(POJOMethodDefinitionConvert.getPOJOMethodDefinitionBoot(producerConfig.getInstrumentationConfig()), interceptorClassName);
            bciMatchRule.setRuleContext(exitPointRuleContext);
            ruleApplier.applyInterceptor(bciMatchRule);
            logger.info("Applying custom exit point definition rule " + bciMatchRule);



            // The validator config starts as the producer's own. When a separate correlation
            // method is configured, method and validator are both replaced, so the two always come
            // from the same point.
            CustomActivityContext activityContext = CustomActivityContextHelper.createProducerExitPointDefinitionContext(producerConfig, namingRules);
            POJOMethodDefinition pojoMethodDefinition = producerConfig.getInstrumentationConfig();
            activityContext.setInstrumentationPointValidatorConfig(producerConfig.getInstrumentationPointValidatorConfig());
            // getCorrelationConfiguration is dereferenced with no null check, so every producer
            // that reaches this branch must carry a correlation configuration.
            if (null != producerConfig.getCorrelationConfiguration().getInstrumentationConfig()) {
                // We will be applying the correlation at the outgoing instrumentation point

                pojoMethodDefinition = producerConfig.getCorrelationConfiguration().getInstrumentationConfig();
                activityContext.setInstrumentationPointValidatorConfig(producerConfig.getCorrelationConfiguration().getInstrumentationPointValidatorConfig());
            }
            ClassMethodFilter classMethodFilter = createClassMethodFilter(pojoMethodDefinition, classMatchFilter);
            TransformationRule instrumentationRule = new TransformationRule(classMethodFilter, ActivityProducerOutgoingCorrelationInterceptor.class);
            instrumentationRule.setTransformationRuleContext(activityContext);
            ruleApplier.applyInterceptor(instrumentationRule);
            logger.info("Applying correlation producer rule " + instrumentationRule);

        } else {
            // this is the case where instrumentation and correlation are the same
            CustomActivityContext activityContext = CustomActivityContextHelper.createProducerContext(producerConfig, namingRules);
            POJOMethodDefinition pojoMethodDefinition = producerConfig.getInstrumentationConfig();
            ClassMethodFilter classMethodFilter = createClassMethodFilter(pojoMethodDefinition, classMatchFilter);
            TransformationRule instrumentationRule = new TransformationRule(classMethodFilter, ActivityProducerOutgoingCorrelationInterceptor.class);
            instrumentationRule.setTransformationRuleContext(activityContext);
            ruleApplier.applyInterceptor(instrumentationRule);
            logger.info("Applying rule " + instrumentationRule);
        }
    }

    /**
     * Takes the first matching branch in this order: processed-in-loop, in-process, demarcator,
     * POJO entry, then plain read-start. The demarcator and POJO-entry branches each add a second
     * rule at the correlation method.
     */
    private void applyConsumerRule(ActivityProducerConsumerConfiguration consumerConfig, CustomActivityNamingRule[] namingRules,
                                   CustomActivityRulesConfig classMatchFilter, BCIRuleApplier ruleApplier) {
        if (consumerConfig.isActivityProcessedInLoop()) {
            CustomActivityContext activityContext = CustomActivityContextHelper.createConsumerProcessedInLoopContext(consumerConfig, namingRules);

            POJOMethodDefinition pojoMethodDefinition = consumerConfig.getInstrumentationConfig();
            ClassMethodFilter classMethodFilter = createClassMethodFilter(pojoMethodDefinition, classMatchFilter);
            TransformationRule rule = new TransformationRule(classMethodFilter, ActivityProcessingLoopInterceptor.class);
            rule.setTransformationRuleContext(activityContext);
            ruleApplier.applyInterceptor(rule);
            logger.info("Applying rule " + rule);

        } else if (consumerConfig.isInProcess()) {
            CustomActivityContext activityContext = CustomActivityContextHelper.createConsumerInProcessContext(consumerConfig, namingRules);

            POJOMethodDefinition pojoMethodDefinition = consumerConfig.getInstrumentationConfig();
            ClassMethodFilter classMethodFilter = createClassMethodFilter(pojoMethodDefinition, classMatchFilter);
            TransformationRule rule = new TransformationRule(classMethodFilter, ActivityInProcessConsumerInterceptor.class);
            rule.setTransformationRuleContext(activityContext);
            ruleApplier.applyInterceptor(rule);
            logger.info("Applying rule " + rule);

        } else if (consumerConfig.isActivityDemarcator()) {
            // start the context by storing the demarcator value
            CustomActivityContext activityContext = CustomActivityContextHelper.createConsumerDemarcatorContext(consumerConfig, namingRules);

            POJOMethodDefinition pojoMethodDefinition = consumerConfig.getInstrumentationConfig();
            ClassMethodFilter classMethodFilter = createClassMethodFilter(pojoMethodDefinition, classMatchFilter);
            // The marker rule sits on the instrumentation method and stores the demarcator value
            // that the init rule below works with.
            TransformationRule rule = new TransformationRule(classMethodFilter, ActivityMarkerInterceptor.class);
            rule.setTransformationRuleContext(activityContext);
            ruleApplier.applyInterceptor(rule);
            logger.info("Applying rule " + rule);

            // process the data and commit the transaction
            CustomActivityContext initTransactionContext = CustomActivityContextHelper.createConsumerInitTransactionContext(consumerConfig, namingRules);

            // The second rule targets the correlation method, and the correlation configuration is
            // read without a null check.
            POJOMethodDefinition correlationMethodDefinition = consumerConfig.getCorrelationConfiguration().getInstrumentationConfig();
            ClassMethodFilter correlationClassMethodFilter = createClassMethodFilter(correlationMethodDefinition, classMatchFilter);
            // The init-transaction interceptor is attached to the correlation method, not to the
            // instrumentation method.
            TransformationRule initRule = new TransformationRule(correlationClassMethodFilter, ActivityConsumerReadInitTransactionInterceptor.class);
            initRule.setTransformationRuleContext(initTransactionContext);
            ruleApplier.applyInterceptor(initRule);
            logger.info("Applying rule " + initRule);
        } else if (consumerConfig.isPojoEntry()) {
            // Add a marker context for the POJO entry point method
            CustomActivityContext pojoActivityContext = new CustomActivityContext();
            POJOMethodDefinition pojoMethodDefinition = consumerConfig.getInstrumentationConfig();
            ClassMethodFilter classMethodFilter = createClassMethodFilter(pojoMethodDefinition, classMatchFilter);
            TransformationRule rule = new TransformationRule(classMethodFilter, ActivityConsumerPOJOEntryPointInterceptor.class);
            rule.setTransformationRuleContext(pojoActivityContext);
            ruleApplier.applyInterceptor(rule);
            logger.info("Applying rule " + rule);

            // Built from pojoActivityContext, the same instance attached to the entry-point rule
            // above, which links the start-transaction rule at the correlation method to that
            // entry point.
            CustomActivityContext activityContext = CustomActivityContextHelper.createConsumerPojoContext(pojoActivityContext, consumerConfig, namingRules);

            POJOMethodDefinition correlationMethodDefinition = consumerConfig.getCorrelationConfiguration().getInstrumentationConfig();
            ClassMethodFilter correlationClassMethodFilter = createClassMethodFilter(correlationMethodDefinition, classMatchFilter);
            // This uses the same read-start interceptor as the final branch, but with the
            // POJO-linked context.
            TransformationRule startRule = new TransformationRule(correlationClassMethodFilter, ActivityConsumerReadStartTransactionInterceptor.class);
            startRule.setTransformationRuleContext(activityContext);
            ruleApplier.applyInterceptor(startRule);
            logger.info("Applying rule " + startRule);
        } else {
            // start context
            CustomActivityContext activityContext = CustomActivityContextHelper.createConsumerReadStartTransactionContext(consumerConfig, namingRules);

            POJOMethodDefinition pojoMethodDefinition = consumerConfig.getInstrumentationConfig();
            ClassMethodFilter classMethodFilter = createClassMethodFilter(pojoMethodDefinition, classMatchFilter);
            TransformationRule rule = new TransformationRule(classMethodFilter, ActivityConsumerReadStartTransactionInterceptor.class);
            rule.setTransformationRuleContext(activityContext);
            ruleApplier.applyInterceptor(rule);
            logger.info("Applying rule " + rule);
        }
    }

    /**
     * Converts a method definition into a filter: "init" becomes the bytecode constructor name
     * "<init>", parameter types become a list or stay null, and the match type is converted to its
     * boot form. Every non-null filter gets the class-match filter from the config as its basic
     * class filter.
     */
    private ClassMethodFilter createClassMethodFilter(POJOMethodDefinition pojoMethodDefinition, CustomActivityRulesConfig classMatchFilter) {

        String methodName = pojoMethodDefinition.getMethodName();
        // Only the exact string "init" is mapped; a name already written as "<init>" passes
        // through unchanged.
        if ("init".equals(methodName)) {
            methodName = "<init>";
        }
        // With no parameter types, null is passed instead of an empty list; the no-args-only flag
        // is passed separately.
        List<String> methodParams = pojoMethodDefinition.getMethodParameterTypes() != null ? Arrays
                .asList(pojoMethodDefinition.getMethodParameterTypes()) : null;

        ClassMethodFilter classMethodFilter = TransformationRuleHelper.createClassMethodFilter(POJOMatchConverter.getPOJOMatchTypeBoot(pojoMethodDefinition.getMatchType()), pojoMethodDefinition
                .getClassName(), methodName, methodParams, pojoMethodDefinition.isMatchNoArgsOnly(), null, pojoMethodDefinition.getModuleName(), logger, java9Util);

        // The helper may return null; in that case no class filters are attached and null goes
        // back to the caller.
        if (null != classMethodFilter) {
            classMethodFilter.setBasicClassFilter(classMatchFilter);
            // MATCHES_CLASS entries get a bytecode filter that accepts every class, so the
            // bytecode stage adds no further restriction.
            if (pojoMethodDefinition.getMatchType() == POJOMatchType.MATCHES_CLASS) {
                classMethodFilter.setByteCodeClassFilter(new AByteCodeClassFilter() {

                    public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo, ByteCodeClassInfo bytecodeClassInfo) {
                        return true;
                    }

                    /*
                     @see Object#equals(Object)
                     */
                    @Override
                    public boolean equals(Object that) {
                        // Equality depends only on the runtime class, so any two instances of this
                        // anonymous filter, even from separate calls, compare equal.
                        return that != null && that.getClass().equals(this.getClass());
                    }

                    /*
                     @see Object#hashCode()
                     */
                    @Override
                    public int hashCode() {
                        // Hashes by class to stay consistent with equals, so equal filters land in
                        // the same bucket.
                        return getClass().hashCode();
                    }

                    // Loads the two class-info types by name so they are resolved before
                    // matchClass is called.
                    public void preLoadReferencedClasses() throws ClassNotFoundException {
                        Class.forName(BasicClassInfo.class.getName());
                        Class.forName(RuntimeClassInfo.class.getName());
                    }

                });
            }
        }
        return classMethodFilter;
    }

    /**
     * Creates both appliers and then applies every group. init must run first for enablePropValue
     * to hold the starting framework list.
     */
    public void start() {
        logger.trace("Starting custom activity rule applier");
        customXMLRuleApplier = new BCIRuleApplier(logger, bciEngine);
        knownFrameworkRuleApplier = new BCIRuleApplier(logger, bciEngine);
        applyRules();
    }

    /**
     * Registers for service property changes and reads the starting framework list; no rules are
     * applied here.
     */
    public void init(IServiceConfig serviceConfig) {
        configManager.registerConfigPropertyChangeListener(this);
        enablePropValue = serviceConfig.getConfigProperties().get(ENABLE_ASYNC_PROP_NAME);
        logger.debug("Will enable framework rules for " + enablePropValue);
    }

    /**
     * Clears the custom group first, then the built-in framework group.
     */
    public void removeAllRules() {
        removeCustomXMLRules();
        removeKnownFrameworkRules();
    }

    private void removeCustomXMLRules() {
        if (logger.isTraceEnabled()) {
            logger.trace("Removing custom XML rules");
        }
        try {
            // Nothing is applied between start and finish, so the new set is empty and takes the
            // place of the current custom rules.
            customXMLRuleApplier.startApplyingNewSet();
            customXMLRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".removeCustomXMLRules()");
        }
    }

    private void removeKnownFrameworkRules() {
        try {
            knownFrameworkRuleApplier.startApplyingNewSet();
            knownFrameworkRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".removeKnownFrameworkRules()");
        }

    }

    /**
     * @see IConfigFileChangeListener#onChange(String, long, long)
     */
    @Override
    public void onChange(String fileName, long lastModifiedTime, long newModifiedTime) {
        // Clears the custom set and reloads from whichever file now qualifies, even if the custom
        // set had come from the node property.
        removeCustomXMLRules();
        applyCustomRules(customXMLRuleApplier);
    }

    /**
     * @see IConfigFileChangeListener#onDelete(String)
     */
    @Override
    public void onDelete(String filePath) {
        // After a deletion, the reload finds the version-specific file gone and falls back to the
        // global file if it exists.
        removeCustomXMLRules();
        applyCustomRules(customXMLRuleApplier);
    }

    @NodeProperty(description = "Comma-separated list of async frameworks to enable", key = "enable-async-correlation-for", defaultValue = "")
    public void setEnableAsync(String newPropertyValue) {
        // Worked cases: with "a" stored, an empty value stores null and rebuilds; with "a" stored,
        // "a" does nothing; with null stored, "b" is stored and rebuilt. Unlike
        // servicePropertyChanged, this setter also schedules retransformation after a rebuild.
        boolean reApply = false;
        if (StringOperations.isEmpty(newPropertyValue)) {
            if (!StringOperations.isEmpty(enablePropValue)) {
                this.enablePropValue = null;
                reApply = true;
            }
        } else {
            if (StringOperations.isEmpty(enablePropValue) || !newPropertyValue.equals(enablePropValue)) {
                this.enablePropValue = newPropertyValue;
                reApply = true;
            }
        }

        if (reApply) {
            removeKnownFrameworkRules();
            applyKnownFrameworkRules(knownFrameworkRuleApplier, enablePropValue);
            // Outside premain a retransformation pass is scheduled; during premain the new set is
            // only defined.
            if (!AgentProperties.getInstance().isInPreMain()) {
                scheduleBCIFixer();
            }
        }
    }


    @NodeProperty(description = "apply custom activity correlation rules by passing xml config", key = CUSTOM_ACTIVITY_RULES_NODE_PROPERTY, defaultValue = DEFAULT_CUSTOM_ACTIVITY_RULE)
    public void setCustomActivityRules(String newPropertyValue) {

        // An empty value is replaced by the default XML before the comparison, so an empty value
        // and the default string count as the same value.
        boolean applyRules = true;
        boolean lastCustomActivityRuleConfigFromNP = this.isConfigFromNodeProperty;
        if (StringOperations.isEmpty(newPropertyValue)) {
            newPropertyValue = DEFAULT_CUSTOM_ACTIVITY_RULE;
            logger.info("Using custom activity rules from default value: " + DEFAULT_CUSTOM_ACTIVITY_RULE);
        }
        // Skips only when the current custom set already came from this exact string. After a
        // file-based apply the flag is false, so the same string is applied again.
        if (lastCustomActivityRuleConfigFromNP && newPropertyValue.equals(this.customActivityRulesFromNodeProperty)) {
            applyRules = false;
        }
        if (applyRules) {
            this.customActivityRulesFromNodeProperty = newPropertyValue;
            removeCustomXMLRules();
            applyCustomRulesFromNodeProperty(customXMLRuleApplier, newPropertyValue);
        }
    }


    /**
     * Runs once on the global scheduler with zero delay: it first marks the rules as changed, then
     * runs the fixer a single time.
     */
    private void scheduleBCIFixer() {
        logger.info("Running retransformation for custom activity correlation");
        agentGlobalScheduler.schedule(new IAgentRunnable() {
                                          @Override
                                          public void run() {
                                              bciFixerService.rulesChanged();
                                              bciFixerService.runOnce();
                                          }
                                      }
                , 0L, AgentTimeUnit.SECONDS);
    }

    /**
     * Only the framework-list property is handled, and other property names are logged and
     * ignored. The comparison is the same as in setEnableAsync, but no retransformation is
     * scheduled here.
     */
    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {

        logger.debug("Service property " + propertyName + " changed, new value=" + newPropertyValue);
        boolean reApply = false;

        if (propertyName.equals(ENABLE_ASYNC_PROP_NAME)) {
            if (StringOperations.isEmpty(newPropertyValue)) {
                if (!StringOperations.isEmpty(enablePropValue)) {
                    this.enablePropValue = null;
                    reApply = true;
                }
            } else {
                if (StringOperations.isEmpty(enablePropValue) || !newPropertyValue.equals(enablePropValue)) {
                    this.enablePropValue = newPropertyValue;
                    reApply = true;
                }
            }
        }

        if (reApply) {
            removeKnownFrameworkRules();
            applyKnownFrameworkRules(knownFrameworkRuleApplier, enablePropValue);
        }
    }



    /**
     * Applies both groups even while in premain, using the appliers created in start.
     */
    public void defineTransformationRulesInPremain() {

        logger.trace("Defining custom activity rules in premain");
        applyRules(true);
    }

}
