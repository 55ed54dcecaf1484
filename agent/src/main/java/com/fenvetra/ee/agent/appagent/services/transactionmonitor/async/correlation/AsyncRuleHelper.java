/*
 * Turns async-config and fork-config XML sections into CustomActivityRulesConfig objects that hold
 * bytecode transformation rules. Both parse methods first build a base config from the section's
 * include, exclude and excludes elements. When an existing config with a class filter is passed
 * in, its include and exclude lists then overwrite the parsed ones. Each job element is then read
 * through RuleJob, which collects class and method matching, naming and action settings, and is
 * turned into rules. Each valid fork job yields a constructor rule, an execution rule and an
 * interface-injection rule; each async job yields one rule whose interceptor comes from its
 * action. Both methods end by appending a JVM-dependent anonymous-class trap rule, chosen with the
 * isIbmJvm flag given at construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.boot.intf.TaskExecutionInterceptable;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AnonymousClassDefTransformerBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AddClassAnnotationTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodInvocationTrapRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NewImplementationTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationLimiter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassAnnotationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomObjectExtractor;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;
import com.fenvetra.ee.util.xml.XMLWriter;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helps in creating and parsing
 * {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.CustomActivityRulesConfig} objects created from the Async
 * XML configuration.
 *
 */
public class AsyncRuleHelper {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AsyncRuleHelper");

    private static final String FILTER_TYPE = "filter-type";
    private static final String FILTER_VALUE = "filter-value";
    private static final String IFORKED_INSTANCE_TEMPLATE = "com.fenvetra.ee.agent.appagent.boot.intf.IForkedInstanceTemplate";

    public static final String FORKED_INSTANCE_TEMPLATE = "com.fenvetra.ee.agent.appagent.services.bciengine.templates.ForkedInstanceTemplate";
    /**
     * Annotation class passed to the rule built for async jobs whose action maps to
     * AsyncTaskExecutionInterceptor.
     */
    public static final Class<? extends Annotation> TASK_EXECUTION_INTERCEPTABLE_ANNOTATION_CLASS = TaskExecutionInterceptable.class;

    /**
     * Read only by addDefaultRules, where it decides whether the lambda-metafactory trap is added
     * on Java 8; it has no effect on Java 9 or later.
     */
    private final boolean isIbmJvm;

    public AsyncRuleHelper(boolean isIbmJvm) {
        this.isIbmJvm = isIbmJvm;
    }

    /**
     * These rules are created from fork configuration instructions in XML.
     *
     * @param lastConfig                The configuration parameters to parse in to rules. Should be the root of the XML structure. This parameter
     *                                  must have the element named <code>configElementName</code> nested
     * @param configElementName         The name of the configuration element to extract from <code>lastConfig</code>
     * @param transformationLimiter     common {@link TransformationLimiter} context for rules created from this set of configuration instructions
     * @param newAsyncMetricsEnabled    - true if the new fully captured async metrics are enabled, false otherwise
     * @param customActivityRulesConfig existing config whose class filter includes and excludes replace the parsed ones; may be null
     * @return {@link CustomActivityRulesConfig} containing rules needed to correlate objects.
     */
    CustomActivityRulesConfig parseForkConfigXmlIntoCustomActivityRulesConfig(Element lastConfig, String configElementName,
                                                                              TransformationLimiter transformationLimiter, boolean newAsyncMetricsEnabled,
                                                                              CustomActivityRulesConfig customActivityRulesConfig) {
        // Only a direct child of lastConfig is looked up, and the first one wins if the name
        // repeats.
        Element forkConfigRoot = XMLParseUtility.getFirstDirectChildUnderWithName(lastConfig, configElementName);

        CustomActivityRulesConfig config = createCustomActivityRulesConfig(forkConfigRoot, newAsyncMetricsEnabled);

        // The prior config's includes and excludes overwrite the ones just parsed from XML. The
        // jobs below read the basic class filter from config after this step, so they see the
        // replaced lists.
        if (null != customActivityRulesConfig && null != customActivityRulesConfig.customActivityRulesClassFilter) {
            config.replaceACNCPIncludes(customActivityRulesConfig.customActivityRulesClassFilter.getAcnpIncludes());
            config.replaceACNCPExcludes(customActivityRulesConfig.customActivityRulesClassFilter.getAcnpExcludes());
        }

        // Each job element is handled on its own; an invalid job is logged and skipped without
        // stopping the others.
        List<Element> forkConfigElements = XMLParseUtility.getListOfDirectSiblingsUnderWithName(forkConfigRoot, "job");

        // And now transformation rules
        for (Element jobElement : forkConfigElements) {
            RuleJob job = new RuleJob(jobElement);
            String retentionCountOperation = null;
            int retentionCountOperationType = 0;

            // retention-config is read before the validity check, so it is parsed even for jobs
            // that are later skipped. Its type attribute is parsed with a default of 0.
            Element splitConfigElement = XMLParseUtility.getFirstDirectChildUnderWithName(jobElement, "retention-config");
            if (splitConfigElement != null) {
                String retentionCountOperationTypeStr = splitConfigElement.getAttribute("type");
                retentionCountOperationType = StringOperations.safeParseInteger(retentionCountOperationTypeStr, 0);
                retentionCountOperation = splitConfigElement.getAttribute("operation");
            } else {
                logger.info("retention-config is null");
            }
            if (job.isValid()) {
                // Constructors appear in bytecode under the method name <init>, so this match
                // makes initFilter select the constructors of the matched classes instead of the
                // configured method.
                StringMatchBoot constructorMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "<init>");
                ClassMethodFilter runFilter = job.getFilter();
                ClassMethodFilter initFilter = job.getFilter(constructorMatch);
                // Both filters are built from the same classMatchType, so initFilter is non-null
                // whenever runFilter is. An unknown match-class type leaves both null.
                if (runFilter != null) {

                    // at this point, all the rules have the same limit
                    runFilter.setBasicClassFilter(config.getBasicClassFilter());
                    // Both filters share config's basic class filter, so the include and exclude
                    // lists settled above apply to every rule of this job.
                    initFilter.setBasicClassFilter(config.getBasicClassFilter());

                    // need to capture the 'written-as-fork-config' mode in a context, so we know that we apply
                    // the retention + add the IForkedInstance
                    CustomActivityRuleContext customActivityRuleContext = new CustomActivityRuleContext();
                    // namingOperation is null when the job has no name-config; unlike the async
                    // path, it is passed through here without a null check.
                    customActivityRuleContext.setNamingOperationAndType(job.namingOperation, job.namingOperationType);
                    customActivityRuleContext.setParsedFromXml(true);

                    // Without a retention-config element, the context carries no retention setting
                    // at all.
                    if (retentionCountOperation != null) {
                        AsyncObjectRetentionCountConfig keepConfig = new AsyncObjectRetentionCountConfig(retentionCountOperationType,
                                retentionCountOperation);
                        logger.debug("Retention config: " + keepConfig);
                        customActivityRuleContext.setRetentionCountConfig(keepConfig);
                    }

                    // The constructor rule and the run rule below hold the same context object, so
                    // both see the same naming, retention and parsed-from-XML settings.
                    TransformationRule initRule = new TransformationRule(initFilter, AsyncHandOffIdentificationInterceptor.class);
                    initRule.setTransformationLimiter(transformationLimiter);
                    initRule.setBCIFixerExclude();
                    initRule.setTransformationRuleContext(customActivityRuleContext);
                    config.addRule(initRule);

                    // The run rule intercepts the configured method on the same classes. Its
                    // limiter is the one shared by every rule built in this call.
                    TransformationRule runRule = new TransformationRule(runFilter, AsyncHandOffExecutionInterceptor.class);
                    runRule.setTransformationRuleContext(customActivityRuleContext);
                    runRule.setTransformationLimiter(transformationLimiter);
                    config.addRule(runRule);

                    // Third rule for the job. It reuses runFilter to make matched classes
                    // implement the forked-instance interface, backed by the template class. No
                    // limiter or context is set on it.
                    AClassTransformationRule fieldInjectRule = new NewImplementationTransformationRule(
                            runFilter,
                            new String[]{"com.fenvetra.ee.agent.appagent.boot.intf.IForkedInstanceTemplate"},
                            new String[]{"com.fenvetra.ee.agent.appagent.services.bciengine.templates.ForkedInstanceTemplate"},
                            true);
                    config.addRule(fieldInjectRule);

                } else {
                    logger.warn("Invalid match-class type value in " + XMLWriter.safeGetStringRepresentationForElement(jobElement));
                }
            } else {
                logger.warn("Invalid job configuration: " + XMLWriter.safeGetStringRepresentationForElement(jobElement));
            }
        }

        // Default rules go after all job rules, whether or not any job was valid.
        addDefaultRules(config);

        return config;
    }

    /**
     * These rules are created from async configuration instructions in XML.
     *
     *
     * @param lastConfig - The configuration parameters to parse in to rules. Should be the root of the XML structure. This parameter
     *                     must have the element named <code>configElementName</code> nested
     * @param configElementName - The name of the configuration element to extract from <code>lastConfig</code>
     * @param newAsyncMetricsEnabled - true if the new fully captured async metrics are enabled, false otherwise
     * @return {@link CustomActivityRulesConfig} containing rules needed to correlate objects.
     * @param customActivityRulesConfig - existing config whose class filter includes and excludes replace the parsed ones; may be null
     */
    CustomActivityRulesConfig parseAsyncConfigXmlIntoCustomActivityRulesConfig(Element lastConfig, String configElementName,
                                                                               boolean newAsyncMetricsEnabled,
                                                                               CustomActivityRulesConfig customActivityRulesConfig) {

        Element asyncConfigRoot = XMLParseUtility.getFirstDirectChildUnderWithName(lastConfig, configElementName);

        CustomActivityRulesConfig config = createCustomActivityRulesConfig(asyncConfigRoot, newAsyncMetricsEnabled);

        // Same override as in the fork path: a prior class filter's includes and excludes replace
        // the parsed ones.
        if (null != customActivityRulesConfig && null != customActivityRulesConfig.customActivityRulesClassFilter) {
            config.replaceACNCPIncludes(customActivityRulesConfig.customActivityRulesClassFilter.getAcnpIncludes());
            config.replaceACNCPExcludes(customActivityRulesConfig.customActivityRulesClassFilter.getAcnpExcludes());
        }

        List<Element> jobConfigElements = XMLParseUtility.getListOfDirectSiblingsUnderWithName(asyncConfigRoot, "job");

        for (Element jobElement : jobConfigElements) {
            RuleJob job = new RuleJob(jobElement);
            // A missing action element, or an action type and token pair that
            // identifyInterceptorForAction does not map, leaves this null. The job is then skipped
            // before its validity check.
            Class interceptorClass = job.getInterceptorClass();
            if (interceptorClass == null) {
                logger.error("Missing or invalid action for job: " + XMLWriter.safeGetStringRepresentationForElement(jobElement));
                continue;
            }
            if (job.isValid()) {
                ClassMethodFilter filter = job.getFilter();
                // A null filter means the match-class type is not one of the four values that
                // getFilter knows.
                if (filter == null) {
                    logger.warn("Invalid match-class type value in " + XMLWriter.safeGetStringRepresentationForElement(jobElement));
                    continue;
                }
                // Ties the rule to this section's include and exclude lists.
                filter.setBasicClassFilter(config.getBasicClassFilter());

                CustomActivityRuleContext customActivityRuleContext = new CustomActivityRuleContext();
                // Naming is set only when name-config supplied an operation; otherwise the context
                // keeps its own defaults.
                if (job.namingOperation != null) {
                    customActivityRuleContext.setNamingOperationAndType(job.namingOperation, job.namingOperationType);
                }
                // Non-null only for announcement tokens that start with "this." or begin with a
                // digit, other than exactly "0".
                customActivityRuleContext.setFulcrumExtractor(job.getFulcrumExtractor());
                customActivityRuleContext.setParsedFromXml(true);

                TransformationRule rule;
                // Execution actions get a rule that also carries the TaskExecutionInterceptable
                // annotation class. Every other interceptor gets a plain TransformationRule. No
                // transformation limiter is set on async rules.
                if (AsyncTaskExecutionInterceptor.class == interceptorClass) {
                    rule = new AddClassAnnotationTransformationRule(
                            filter,
                            interceptorClass,
                            TASK_EXECUTION_INTERCEPTABLE_ANNOTATION_CLASS
                    );
                } else {
                    rule = new TransformationRule(filter, interceptorClass);
                }
                rule.setTransformationRuleContext(customActivityRuleContext);

                config.addRule(rule);
            } else {
                logger.warn("Invalid job configuration: " + XMLWriter.safeGetStringRepresentationForElement(jobElement));
            }
        }

        // The same JVM-dependent defaults are appended as in the fork path.
        addDefaultRules(config);

        return config;
    }

    /**
     * Adds at most one trap rule. Java 9 or later gets the Unsafe rule whatever the vendor. Java 8
     * gets the lambda-metafactory rule only on IBM JVMs. Any other case adds nothing.
     */
    private void addDefaultRules(CustomActivityRulesConfig config) {
        if (JavaVersionUtil.isJava9orHigher()) {
            config.addRule(createUnsafeAnonymousClassDefRule());

        } else if (isIbmJvm && JavaVersionUtil.isJava8()) {
            config.addRule(createInnerClassLambdaMetafactoryAnonymousClassDefRule());
        }
    }

    private static AClassTransformationRule createUnsafeAnonymousClassDefRule() {
        // Matches defineAnonymousClass(Class, byte[], Object[]) returning Class in
        // jdk.internal.misc.Unsafe.
        MethodInfo method = new MethodInfo("defineAnonymousClass", "java.lang.Class", new String[]{"java.lang.Class", "byte[]", "java.lang.Object[]"});
        ClassMethodFilter matchFilter = new MatchClassNameFilter("jdk.internal.misc.Unsafe", method);
        AClassTransformationRule rule = new MethodInvocationTrapRule(matchFilter);

        // The context names the invoked method defineAnonymousClass0 with JVM descriptor (Class,
        // byte[], Object[]) returning Class. It routes that call to classDefTrap on
        // AnonymousClassDefTransformerBoot.
        ATransformationRuleContext context = new MethodInvocationTrapRule.Context(
                "defineAnonymousClass0", "(Ljava/lang/Class;[B[Ljava/lang/Object;)Ljava/lang/Class;",
                AnonymousClassDefTransformerBoot.class, "classDefTrap");
        rule.setTransformationRuleContext(context);

        return rule;
    }

    private static AClassTransformationRule createInnerClassLambdaMetafactoryAnonymousClassDefRule() {
        // On IBM Java 8 the filter matches the no-argument spinInnerClass of
        // InnerClassLambdaMetafactory.
        MethodInfo method = new MethodInfo("spinInnerClass", "java.lang.Class", new String[]{});
        ClassMethodFilter matchFilter = new MatchClassNameFilter("java.lang.invoke.InnerClassLambdaMetafactory", method);
        AClassTransformationRule rule = new MethodInvocationTrapRule(matchFilter);

        // Invocations of defineAnonymousClass with the same three-parameter descriptor are routed
        // to the same classDefTrap as in the Java 9 rule.
        ATransformationRuleContext context = new MethodInvocationTrapRule.Context(
                "defineAnonymousClass", "(Ljava/lang/Class;[B[Ljava/lang/Object;)Ljava/lang/Class;",
                AnonymousClassDefTransformerBoot.class, "classDefTrap");
        rule.setTransformationRuleContext(context);

        return rule;
    }

    /**
     * Parse the <code>async-config</code> or <code>fork-config</code> elements within the Async XML configuration.
     *
     * @param configRoot             The element representing one of the <code>async-config</code> or <code>fork-config</code> elements.
     * @param newAsyncMetricsEnabled - true if the new fully captured async metrics are enabled, false otherwise
     * @return CustomActivityRulesConfig object representing the data extracted from <code>configRoot</code> that can be used by the Agent
     */
    private static CustomActivityRulesConfig createCustomActivityRulesConfig(Element configRoot, boolean newAsyncMetricsEnabled) {
        List<StringMatch> configIncludes = new ArrayList<StringMatch>();
        List<StringMatch> configExcludes = new ArrayList<StringMatch>();

        // Each include element yields one StringMatch. filter-type must equal a StringMatchType
        // constant name exactly, because valueOf is case-sensitive.
        List<Element> includeElements = XMLParseUtility.getListOfDirectSiblingsUnderWithName(configRoot, "include");
        for (Element includeElement : includeElements) {
            Map<String, String> attributes = XMLParseUtility.getAttributeMapForElement(includeElement);
            String filterValue = attributes.get(FILTER_VALUE);
            // A comma only triggers a warning. The value is still added unsplit, so "a,b" becomes
            // one pattern that contains the comma.
            if (StringOperations.safeContains(filterValue, ",")) {
                logger.warn("Illegal include directive in fork-config or async-config section, must not contain commas: " + filterValue);
            }
            configIncludes.add(new StringMatch(StringMatchType.valueOf(attributes.get(FILTER_TYPE)), filterValue));
        }

        // exclude elements map one-to-one like includes, but without the comma check.
        List<Element> excludeElements = XMLParseUtility.getListOfDirectSiblingsUnderWithName(configRoot, "exclude");
        for (Element excludeElement : excludeElements) {
            Map<String, String> attributes = XMLParseUtility.getAttributeMapForElement(excludeElement);
            configExcludes.add(new StringMatch(StringMatchType.valueOf(attributes.get(FILTER_TYPE)), attributes.get(FILTER_VALUE)));
        }

        // excludes is the list form: filter-value holds comma-separated patterns, and each one
        // gets the element's filter-type.
        List<Element> excludesElements = XMLParseUtility.getListOfDirectSiblingsUnderWithName(configRoot, "excludes");
        for (Element excludesElement : excludesElements) {
            Map<String, String> attributes = XMLParseUtility.getAttributeMapForElement(excludesElement);
            // For example, " com.a.* , ,com.b.X" splits into three parts, which trim to "com.a.*",
            // "" and "com.b.X".
            String[] values = attributes.get(FILTER_VALUE).split(",");  // split into individual patterns
            for (String value : values) {
                value = value.trim();
                // Empty parts are dropped, so that example yields two excludes.
                if (StringOperations.isNotEmpty(value)) {
                    configExcludes.add(new StringMatch(StringMatchType.valueOf(attributes.get(FILTER_TYPE)), value));
                }
            }
        }

        // The counts are of include and exclude elements only; patterns from excludes elements are
        // not in this figure.
        logger.info("Processed " + includeElements.size() + " include, and "
                + excludeElements.size() + " exclude elements");

        return new CustomActivityRulesConfig(newAsyncMetricsEnabled, configIncludes, configExcludes);
    }

    /**
     * Represents a <code>job</code> element under <code>async-config</code> or
     * <code>fork-config</code> in the XML.  Contains an easy way to generate
     * class method filters for the job.
     */
    public static class RuleJob {
        /**
         * match-class type attribute; getFilter recognises matches-class, implements-interface,
         * inherits-from-class and has-class-annotation.
         */
        private final String classMatchType;
        private final String classFilterType;
        private final String classFilterValue;
        private final String methodFilterType;
        private final String methodFilterValue;
        /**
         * Taken from name-config. When that element is absent, this is null and the type is 4.
         */
        public final String namingOperation;
        public final int namingOperationType;
        /**
         * Interceptor chosen from the action element. It is null when there is no action element
         * or the type and token are not recognised.
         */
        private Class actionInterceptor;
        /**
         * Set only for announcement tokens that need object extraction; otherwise it stays null.
         */
        private CustomObjectExtractor fulcrumExtractor;

        /**
         * Attribute names and values compared in identifyInterceptorForAction. The tokens "this",
         * "return" and "0" are matched exactly.
         */
        private static final String ACTION_ELEMENT = "action";
        private static final String ACTION_TYPE_SELECTOR = "type";
        private static final String ACTION_TOKEN_SELECTOR = "token";
        private static final String ACTION_TYPE_ANNOUNCEMENT = "announcement";
        private static final String ACTION_TYPE_CANCELLATION = "cancellation";
        private static final String ACTION_TYPE_EXECUTION = "execution";
        private static final String ACTION_TYPE_SUPPRESSION = "suppression";
        private static final String ACTION_TYPE_SHUTDOWN = "shutdown";
        private static final String ACTION_TOKEN_INVOKED_OBJECT = "this";
        private static final String ACTION_TOKEN_RETURNED_OBJECT = "return";
        private static final String ACTION_TOKEN_ARG1 = "0";

        /**
         * Creates a RuleJob from the contents of a "job" element found in Fork or Async configuration XML.
         *
         * @param jobElement the <code>job</code> element to read
         */
        RuleJob(Element jobElement) {
            Element matchClassElement = XMLParseUtility.getFirstDirectChildUnderWithName(jobElement, "match-class");
            // The match type is an attribute of match-class itself, while the class name pattern
            // comes from its name child below.
            classMatchType = XMLParseUtility.getAttributeMapForElement(matchClassElement).get("type");

            Element filterElement = XMLParseUtility.getFirstDirectChildUnderWithName(matchClassElement, "name");
            Map<String, String> filterAttributes = XMLParseUtility.getAttributeMapForElement(filterElement);
            classFilterType = filterAttributes.get(FILTER_TYPE);
            classFilterValue = filterAttributes.get(FILTER_VALUE);

            Element matchMethodElement = XMLParseUtility.getFirstDirectChildUnderWithName(jobElement, "match-method");
            // The method pattern comes from the name child of match-method, read with the same
            // filter-type and filter-value attributes.
            Element filterElement1 = XMLParseUtility.getFirstDirectChildUnderWithName(matchMethodElement, "name");
            Map<String, String> filterAttributes1 = XMLParseUtility.getAttributeMapForElement(filterElement1);
            methodFilterType = filterAttributes1.get(FILTER_TYPE);
            methodFilterValue = filterAttributes1.get(FILTER_VALUE);

            Element splitConfigElement = XMLParseUtility.getFirstDirectChildUnderWithName(jobElement, "name-config");
            if (splitConfigElement != null) {
                String operationTypeStr = splitConfigElement.getAttribute("type");
                // When name-config is present, its type attribute is parsed with a default of 0.
                namingOperationType = StringOperations.safeParseInteger(operationTypeStr, 0);
                namingOperation = splitConfigElement.getAttribute("operation");
            } else {
                namingOperation = null;
                namingOperationType = 4;
            }

            // Without an action element, actionInterceptor and fulcrumExtractor stay null. The
            // fork path never reads them, and the async path skips such jobs.
            Element actionElement = XMLParseUtility.getFirstDirectChildUnderWithName(jobElement, ACTION_ELEMENT);
            if (actionElement != null) {
                identifyInterceptorForAction(actionElement);
            }
        }

        /**
         * Maps the action's type and token to an interceptor class. Tokens that need object
         * extraction also get a CustomObjectExtractor.
         */
        private void identifyInterceptorForAction(Element action) {
            Class result = null;

            String actionType = action.getAttribute(ACTION_TYPE_SELECTOR);
            String token = action.getAttribute(ACTION_TOKEN_SELECTOR);

            int extractionType = 0;
            String getter = null;

            // Suppression is tested first, so it needs no token. Every other type returns early on
            // an empty token, leaving both fields unset.
            if (ACTION_TYPE_SUPPRESSION.equals(actionType)) {
                result = AsyncCaptureSuppressionInterceptor.class;

            } else if (StringOperations.isEmpty(token)) {
                return;
            } else if (ACTION_TYPE_ANNOUNCEMENT.equals(actionType)) {
                if (ACTION_TOKEN_INVOKED_OBJECT.equals(token)) {
                    result = AsyncTaskCalleeAnnouncementInterceptor.class;
                } else if (ACTION_TOKEN_ARG1.equals(token)) {
                    result = AsyncTaskArg1AnnouncementInterceptor.class;
                } else if (token.startsWith("this.")) {
                    extractionType = 2;
                    result = AsyncTaskAnnouncementVersatileInterceptor.class;
                    getter = token.substring("this.".length());
                } else if (Character.isDigit(token.charAt(0))) {
                    extractionType = 1;
                    result = AsyncTaskAnnouncementVersatileInterceptor.class;
                    getter = token;
                }
            } else if (ACTION_TYPE_CANCELLATION.equals(actionType)) {
                // Cancellation accepts only "this" or "0"; "this.x" or a digit other than 0 maps
                // to nothing.
                if (ACTION_TOKEN_INVOKED_OBJECT.equals(token)) {
                    result = AsyncTaskCalleeCancellationInterceptor.class;
                } else if (ACTION_TOKEN_ARG1.equals(token)) {
                    result = AsyncTaskArg1CancellationInterceptor.class;
                }

            } else if (ACTION_TYPE_SHUTDOWN.equals(actionType)) {
                // Shutdown accepts only the "return" token.
                if (ACTION_TOKEN_RETURNED_OBJECT.equals(token)) {
                    result = ThreadPoolShutdownInterceptor.class;
                }

            } else if (ACTION_TYPE_EXECUTION.equals(actionType)) {
                // Execution accepts only the "this" token.
                if (ACTION_TOKEN_INVOKED_OBJECT.equals(token)) {
                    result = AsyncTaskExecutionInterceptor.class;
                }
            }

            // Unmatched pairs, such as announcement "foo" or an unknown type, store null here.
            actionInterceptor = result;
            // Only the two versatile announcement branches set a nonzero extraction type.
            if (extractionType != 0) {
                fulcrumExtractor = new CustomObjectExtractor(extractionType, getter);
            }
        }

        public Class getInterceptorClass() {
            return actionInterceptor;
        }

        public CustomObjectExtractor getFulcrumExtractor() {
            return fulcrumExtractor;
        }

        /**
         * Checks only that the five match fields are present. Action, naming and the value of
         * classMatchType are not checked, so a valid job can still yield a null filter.
         */
        public boolean isValid() {
            return (classMatchType != null && classFilterType != null && classFilterValue != null
                    && methodFilterType != null && methodFilterValue != null);
        }

        private StringMatchBoot getClassMatch() {
            // filter-type is turned into its StringMatchBootType through valueOf, so it must be
            // spelled as a constant name.
            return new StringMatchBoot(StringMatchBootType.valueOf(classFilterType), classFilterValue);
        }

        /**
         * Uses the job's configured method pattern; the fork path also calls the overload with an
         * <init> match.
         */
        public ClassMethodFilter getFilter() {
            return getFilter(new StringMatchBoot(StringMatchBootType.valueOf(methodFilterType), methodFilterValue));
        }

        /**
         * The class side always comes from the job, while the method side is supplied by the
         * caller.
         */
        public ClassMethodFilter getFilter(StringMatchBoot methodMatch) {
            StringMatchBoot classMatch = getClassMatch();

            ClassMethodFilter filter = null;
            if ("matches-class".equals(classMatchType)) {
                filter = new MatchClassNameFilter(classMatch, methodMatch);
            } else if ("implements-interface".equals(classMatchType)) {
                filter = new MatchInterfaceFilter(classMatch, methodMatch);
            } else if ("inherits-from-class".equals(classMatchType)) {
                filter = new MatchSuperClassNameFilter(classMatch, methodMatch);
            } else if ("has-class-annotation".equals(classMatchType)) {
                filter = new MatchClassAnnotationFilter(classMatch, methodMatch);
            }
            // Null for any other classMatchType. Both parse methods log the job and skip it in
            // that case.
            return filter;
        }
    }

    /**
     * Creates a rule context with the given naming operation and type, marked as not parsed from XML.
     *
     * @param type      The naming operation type
     * @param operation The naming operation
     * @return The populated {@link CustomActivityRuleContext} object.
     */
    public static CustomActivityRuleContext createRuleContext(int type, String operation) {
        // Same naming setup as the XML paths, but marked as not parsed from XML, unlike the
        // contexts built in the parse methods.
        CustomActivityRuleContext result = new CustomActivityRuleContext();
        result.setNamingOperationAndType(operation, type);
        result.setParsedFromXml(false);
        return result;
    }
}
