/*
 * Installs bytecode interception rules so that error and fatal calls on common logging libraries,
 * and on user-defined custom logger methods, are routed to interceptor classes. The constructor
 * binds the interceptor classes by name, subscribes to one configuration property, and then builds
 * the built-in rules. Log4j 1, its Commons Logging adapter, SLF4J and Log4j 2 share one rule set,
 * while the JDK logger rule is registered straight on the engine. Each rule set lives in its own
 * BCIRuleApplier and is built between startApplyingNewSet and finishApplyingNewSet, and a
 * retransformation failure is reported through sendError instead of being thrown. Logback rules
 * are rebuilt when the formatted-message property flips, and custom rules are rebuilt from
 * controller definitions whose parameter strings may carry inline match conditions.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.boot.IJavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.BCIMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.CustomLoggerDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.collections.ArrayUtils;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.dtoconvert.POJOMatchConverter;
import com.fenvetra.ee.util.dtoconvert.StringMatchConverter;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marked singleton for injection, so one instance owns the three rule sets and the one
 * formatted-message flag; a second instance would bind the interceptors, subscribe and apply the
 * built-in rules all over again.
 */
@Singleton
public class LoggerRuleApplier implements IServicePropertyListener
{
    /**
     * Logs under a fixed category name and is also handed to each BCIRuleApplier and to sendError,
     * so rule-application messages and failures all land in this one log.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.logger.LoggerRuleApplier");
    /**
     * Log4j 1 class whose error and fatal overloads are matched by exact name in applyLog4jRules.
     */
    private static final String LOG4J_LOGGER_CLASS = "org.apache.log4j.Category";
    /**
     * Commons Logging adapter class, matched with the same four rules as the class above but
     * routed to the Commons interceptors.
     */
    private static final String COMMONS_LOG4J_LOGGER_CLASS = "org.apache.commons.logging.impl.Log4JLogger";
    /**
     * Method name shared by the Log4j, SLF4J, Log4j 2 and Logback error rules.
     */
    public static final String ERROR_METHOD = "error";
    /**
     * Matched only for Log4j 1, its Commons adapter and Log4j 2; the SLF4J and Logback rules cover
     * error alone.
     */
    public static final String FATAL_METHOD = "fatal";
    /**
     * Matched by exact name, together with the log(LogRecord) overload, in applyJDKLoggerRules.
     */
    public static final String JDK_LOGGER_CLASS = "java.util.logging.Logger";
    public static final String JDK_LOGGER_LOG_METHOD = "log";
    /**
     * Matched as an interface name by MatchInterfaceFilter, not as a concrete class name.
     */
    private static final String ORG_SLF4J_LOGGER = "org.slf4j.Logger";
    /**
     * Leading parameter type of the SLF4J and Logback overloads that take a marker.
     */
    private static final String ORG_SLF4J_MARKER = "org.slf4j.Marker";

    /**
     * Concrete Logback logger class; its error overloads and callAppenders are matched only while
     * formatted-message tracking is enabled.
     */
    private static final String ORG_LOGBACK_LOGGER = "ch.qos.logback.classic.Logger";
    /**
     * Matched with a single ILoggingEvent parameter and handled by
     * LogbackFormattedMessageInterceptor, not by the marker interceptor.
     */
    private static final String LOGBACK_CALL_APPENDERS = "callAppenders";
    /**
     * Sole parameter type of the callAppenders rule, the seventh Logback rule.
     */
    private static final String LOGBACK_LOGGING_EVENT = "ch.qos.logback.classic.spi.ILoggingEvent";


    /**
     * Log4j 2 base logger class, matched by exact name for twelve error overloads and twelve fatal
     * overloads.
     */
    private static final String LOG4J2_LOGGER_CLASS = "org.apache.logging.log4j.spi.AbstractLogger";
    /**
     * Marker and Message type names used to spell out the Log4j 2 overload signatures.
     */
    private static final String ORG_LOG4J2_MARKER = "org.apache.logging.log4j.Marker";
    public static final String ORG_LOG4J2_MESSAGE = "org.apache.logging.log4j.message.Message";
    public static final String LOG4J2_FORMATTED_MESSAGE_METHOD = "getFormattedMessage";


    /**
     * Kept for the JDK logger rule, which goes to the transformation rule engine directly instead
     * of through an applier.
     */
    private final IBCIEngineService bciEngine;
    /**
     * Holds the rule set built from CustomLoggerDefinition arrays; each applyCustomRules call
     * starts a new set on it.
     */
    private final BCIRuleApplier customLoggerRuleApplier;
    /**
     * Holds the built-in Log4j, Commons, SLF4J and Log4j 2 rules, all added between one start call
     * and one finish call in applyRules.
     */
    private final BCIRuleApplier loggerRuleApplier;
    /**
     * Holds the Logback rules; applyLogbackRules starts a new set on it each time, and that set
     * stays empty when tracking is off.
     */
    private final BCIRuleApplier formattedMsgRuleApplier;

    /**
     * Starts true and is changed only by servicePropertyChanged; applyLogbackRules reads it to
     * decide whether the Logback set gets any rules.
     */
    private boolean formattedMessagesEnabled;

    /**
     * Consulted on property changes, so Logback rules are not rebuilt while the agent is still in
     * its premain phase.
     */
    private final IJavaAgentBootExtension javaAgentBootExtension = JavaAgentBootExtension.getInstance();

    /**
     * Creates the appliers, binds the interceptor classes, subscribes to the property and applies
     * the built-in rules, in that order. Binding happens before applyRules, so every interceptor
     * class named by the Log4j, Commons, SLF4J and Log4j 2 rules is already bound when that set is
     * finished. Logback rules are not applied here; within this class, applyLogbackRules runs only
     * from servicePropertyChanged.
     */
    @Inject
    public LoggerRuleApplier(IBCIEngineService bciEngine, IConfigManager configManager)
    {
        this.bciEngine = bciEngine;
        // All three appliers share the same log and the same engine but are separate objects, so
        // each set is started and finished on its own.
        this.customLoggerRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.loggerRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.formattedMsgRuleApplier = new BCIRuleApplier(logger, bciEngine);
        // On by default: if the property is never delivered the flag stays true, yet the Logback
        // rules still need a call to applyLogbackRules before they are installed.
        this.formattedMessagesEnabled = true;

        // Registers each interceptor under its fully qualified class name; ten classes are bound
        // here, covering Log4j 1, the Commons adapter, Log4j 2, SLF4J and both Logback
        // interceptors.
        InterceptorClassRegistryBoot.bindClass(Log4jLoggerMessageInterceptor.class.getName(), Log4jLoggerMessageInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(Log4jLoggerExceptionInterceptor.class.getName(), Log4jLoggerExceptionInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(CommonsLog4jLoggerMessageInterceptor.class.getName(), 
                                               CommonsLog4jLoggerMessageInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(CommonsLog4jLoggerExceptionInterceptor.class.getName(),
                                               CommonsLog4jLoggerExceptionInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(Log4j2LoggerMessageInterceptor.class.getName(), Log4j2LoggerMessageInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(Log4j2LoggerExceptionInterceptor.class.getName(), Log4j2LoggerExceptionInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(SLF4JLoggerMessageInterceptor.class.getName(), SLF4JLoggerMessageInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(SLF4JLoggerExceptionInterceptor.class.getName(), SLF4JLoggerExceptionInterceptor.class);
        // The two Logback interceptors are bound even while tracking is off, so switching tracking
        // on later only has to apply the rules.
        InterceptorClassRegistryBoot.bindClass(LogbackFormattedMessageInterceptor.class.getName(), LogbackFormattedMessageInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(LogbackFormattedMessageMarkerInterceptor.class.getName(), LogbackFormattedMessageMarkerInterceptor.class);

        // Listen for property changes that toggle formatted message tracking.
        String[] propNames = new String[] {"enable-logback-formatted-msg-tracking"};
        // Only this one property name is subscribed for this service; servicePropertyChanged still
        // checks the name before it acts.
        configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", propNames, this);

        // Runs last, so the fields, the bindings and the listener are all in place before any rule
        // is handed to the engine.
        applyRules();
    }

    /**
     * Builds one rule set on loggerRuleApplier that covers Log4j 1, the Commons adapter, SLF4J and
     * Log4j 2, then registers the JDK logger rule separately. The helpers it calls only invoke
     * applyInterceptor, so they rely on this method to open the set before them and to finish it
     * after them.
     */
    private void applyRules()
    {
        loggerRuleApplier.startApplyingNewSet();

        // Exact match on the class name; applyLog4jRules converts this StringMatch to its boot
        // form.
        StringMatch classNameMatcher = new StringMatch(StringMatchType.EQUALS, LOG4J_LOGGER_CLASS);
        applyLog4jRules(classNameMatcher, Log4jLoggerExceptionInterceptor.class, Log4jLoggerMessageInterceptor.class);

        // The same four rules as above; only the class name and the pair of interceptors differ.
        classNameMatcher = new StringMatch(StringMatchType.EQUALS, COMMONS_LOG4J_LOGGER_CLASS);
        applyLog4jRules(classNameMatcher, CommonsLog4jLoggerExceptionInterceptor.class, CommonsLog4jLoggerMessageInterceptor.class);

        // The SLF4J rules build their own interface filters, so no class-name matcher is passed.
        applySLF4JRules();

        // Log4j 2 follows the same pattern of an exception interceptor and a message interceptor,
        // but with its own twenty-four overloads.
        classNameMatcher = new StringMatch(StringMatchType.EQUALS, LOG4J2_LOGGER_CLASS);
        applyLog4j2Rules(classNameMatcher, Log4j2LoggerExceptionInterceptor.class, Log4j2LoggerMessageInterceptor.class);

        try
        {
            // Closes the set opened at the start. A retransformation failure is caught and
            // reported, so the constructor still completes and the JDK rule is still registered.
            loggerRuleApplier.finishApplyingNewSet();
        }
        catch (UnableToRetransformException e)
        {
            e.sendError(logger, this.getClass().getSimpleName() + ".applyRules()");
        }


      // Runs after the set is finished because the JDK rule is registered on the engine directly
      // and is not part of loggerRuleApplier's set.
      applyJDKLoggerRules();
    }

    /**
     * Adds four SLF4J error rules to the open loggerRuleApplier set. The two overloads that end in
     * a Throwable use the exception interceptor, and the two without one use the message
     * interceptor. It must run between the start and finish calls in applyRules.
     */
    private void applySLF4JRules()
    {

        //error(String s, Throwable throwable)
        MatchInterfaceFilter slf4jErrorFilter = new MatchInterfaceFilter(ORG_SLF4J_LOGGER, new MethodInfo(ERROR_METHOD, "java.lang.String", "java.lang.Throwable"));
        // Filters on the org.slf4j.Logger interface name plus the exact parameter list, so other
        // overloads such as error(String, Object) are not matched by this rule.
        TransformationRule log4jErrorRule = new TransformationRule(slf4jErrorFilter, SLF4JLoggerExceptionInterceptor.class);
        loggerRuleApplier.applyInterceptor(log4jErrorRule);

        //error(org.slf4j.Marker marker, java.lang.String, java.lang.Throwable);
        MatchInterfaceFilter slf4jErrorFilter1 = new MatchInterfaceFilter(ORG_SLF4J_LOGGER, new MethodInfo(ERROR_METHOD, ORG_SLF4J_MARKER, "java.lang.String", "java.lang.Throwable"));
        TransformationRule log4jErrorRule1 = new TransformationRule(slf4jErrorFilter1, SLF4JLoggerExceptionInterceptor.class);
        loggerRuleApplier.applyInterceptor(log4jErrorRule1);

        //error(String s)
        MatchInterfaceFilter slf4jErrorFilter2 = new MatchInterfaceFilter(ORG_SLF4J_LOGGER, new MethodInfo(ERROR_METHOD, new String[] {"java.lang.String"}));
        // Without a Throwable in the signature, the call is routed to the message interceptor
        // instead.
        TransformationRule log4jErrorRule2 = new TransformationRule(slf4jErrorFilter2, SLF4JLoggerMessageInterceptor.class);
        loggerRuleApplier.applyInterceptor(log4jErrorRule2);

        //error(org.slf4j.Marker, java.lang.String)
        MatchInterfaceFilter slf4jErrorFilter3 = new MatchInterfaceFilter(ORG_SLF4J_LOGGER, new MethodInfo(ERROR_METHOD, ORG_SLF4J_MARKER, "java.lang.String"));
        TransformationRule log4jErrorRule3 = new TransformationRule(slf4jErrorFilter3, SLF4JLoggerMessageInterceptor.class);
        loggerRuleApplier.applyInterceptor(log4jErrorRule3);

    }

    /**
     * Rebuilds the Logback rule set from scratch. With tracking enabled it adds seven rules on the
     * concrete Logback logger. Six error overloads that take a format string and arguments, with
     * or without a leading marker, go to the marker interceptor, and callAppenders(ILoggingEvent)
     * goes to the formatted-message interceptor. With tracking disabled, the set is started and
     * finished with no rules in it.
     */
    public void applyLogbackRules()
    {
        // Started before the flag check, so both branches end with finishApplyingNewSet on a fresh
        // set.
        formattedMsgRuleApplier.startApplyingNewSet();
        if (formattedMessagesEnabled)
        {
            // Passes a plain class-name string to MatchClassNameFilter, unlike the Log4j rules,
            // which pass a converted StringMatchBoot.
            MatchClassNameFilter logbackErrorFilter1 = new MatchClassNameFilter(ORG_LOGBACK_LOGGER, new MethodInfo(ERROR_METHOD, "java.lang.String", "java.lang.Object"));
            TransformationRule logbackErrorRule1 = new TransformationRule(logbackErrorFilter1, LogbackFormattedMessageMarkerInterceptor.class);
            formattedMsgRuleApplier.applyInterceptor(logbackErrorRule1);

            MatchClassNameFilter logbackErrorFilter2 = new MatchClassNameFilter(ORG_LOGBACK_LOGGER, new MethodInfo(ERROR_METHOD, "java.lang.String", "java.lang.Object", "java.lang.Object"));
            TransformationRule logbackErrorRule2 = new TransformationRule(logbackErrorFilter2, LogbackFormattedMessageMarkerInterceptor.class);
            formattedMsgRuleApplier.applyInterceptor(logbackErrorRule2);

            // The varargs overload is matched by its array type name, java.lang.Object[].
            MatchClassNameFilter logbackErrorFilter3 = new MatchClassNameFilter(ORG_LOGBACK_LOGGER, new MethodInfo(ERROR_METHOD, "java.lang.String", "java.lang.Object[]"));
            TransformationRule logbackErrorRule3 = new TransformationRule(logbackErrorFilter3, LogbackFormattedMessageMarkerInterceptor.class);
            formattedMsgRuleApplier.applyInterceptor(logbackErrorRule3);

            // Marker-first versions of the three overloads above; all six use the same interceptor
            // class.
            MatchClassNameFilter logbackErrorFilter4 = new MatchClassNameFilter(ORG_LOGBACK_LOGGER, new MethodInfo(ERROR_METHOD, ORG_SLF4J_MARKER, "java.lang.String", "java.lang.Object"));
            TransformationRule logbackErrorRule4 = new TransformationRule(logbackErrorFilter4, LogbackFormattedMessageMarkerInterceptor.class);
            formattedMsgRuleApplier.applyInterceptor(logbackErrorRule4);

            MatchClassNameFilter logbackErrorFilter5 = new MatchClassNameFilter(ORG_LOGBACK_LOGGER, new MethodInfo(ERROR_METHOD, ORG_SLF4J_MARKER, "java.lang.String", "java.lang.Object", "java.lang.Object"));
            TransformationRule logbackErrorRule5 = new TransformationRule(logbackErrorFilter5, LogbackFormattedMessageMarkerInterceptor.class);
            formattedMsgRuleApplier.applyInterceptor(logbackErrorRule5);

            MatchClassNameFilter logbackErrorFilter6 = new MatchClassNameFilter(ORG_LOGBACK_LOGGER, new MethodInfo(ERROR_METHOD, ORG_SLF4J_MARKER, "java.lang.String", "java.lang.Object[]"));
            TransformationRule logbackErrorRule6 = new TransformationRule(logbackErrorFilter6, LogbackFormattedMessageMarkerInterceptor.class);
            formattedMsgRuleApplier.applyInterceptor(logbackErrorRule6);

            // callAppenders receives the logging event and is handled by a different interceptor
            // from the six error overloads.
            MatchClassNameFilter logbackErrorFilter7 = new MatchClassNameFilter(ORG_LOGBACK_LOGGER, new MethodInfo(LOGBACK_CALL_APPENDERS, new String[] {LOGBACK_LOGGING_EVENT}));
            TransformationRule logbackErrorRule7 = new TransformationRule(logbackErrorFilter7, LogbackFormattedMessageInterceptor.class);
            formattedMsgRuleApplier.applyInterceptor(logbackErrorRule7);
        }
        try
        {
            // A failure here is logged under applyLogbackRules and never reaches
            // servicePropertyChanged, so the flag keeps its new value whether or not the rules
            // were applied.
            formattedMsgRuleApplier.finishApplyingNewSet();
        }
        catch (UnableToRetransformException e)
        {
            e.sendError(logger, this.getClass().getSimpleName() + ".applyLogbackRules()");
        }
    }

    /**
     * Registers one rule for java.util.logging.Logger.log(LogRecord) with a void return. The rule
     * goes straight to the transformation rule engine, bypassing the BCIRuleApplier sets, so it is
     * never started, finished or rebuilt with them; each call to this method registers it again.
     */
    private void applyJDKLoggerRules()
    {
        // A StringMatchBoot is built directly here, so no StringMatchConverter step is needed.
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, JDK_LOGGER_CLASS);
        // Unlike the SLF4J and Log4j 2 filters, this one makes the void return type part of the
        // match.
        MethodInfo jdkLogLogRecordMethodInfo = new MethodInfo(JDK_LOGGER_LOG_METHOD, "void", new String[]{"java.util.logging.LogRecord"});
        MatchClassNameFilter jdkErrorFilter = new MatchClassNameFilter(classNameMatcher, jdkLogLogRecordMethodInfo);
        TransformationRule jdkLoggerExceptionRule = new TransformationRule(jdkErrorFilter, JDKLoggerInterceptor.class);

        // the JDK logger class is system-excluded, so it needs an explicit override to be instrumented
        bciEngine.geTransformationRuleEngine()
                 .overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, 
                                                                                      JDK_LOGGER_CLASS)));
        // Registered after the override, and both use the same exact-name match on the JDK logger
        // class.
        bciEngine.geTransformationRuleEngine().registerTransformationRule(jdkLoggerExceptionRule);
    }

    /**
     * Rebuilds the custom logger set from the given definitions. For each definition,
     * setMatchConditions first pulls any inline conditions out of its parameter strings. The
     * definition then becomes a BCIMatchRule for CustomLoggerInterceptor if its exception index
     * points inside the parameter list; otherwise it is logged and skipped. An empty array
     * produces an empty set, and a retransformation failure is reported through sendError.
     */
    public void applyCustomRules(CustomLoggerDefinition[] definitions)
    {

        try
        {
            customLoggerRuleApplier.startApplyingNewSet();

            // safeArrayList is used only for this log line; the loop below iterates over the array
            // itself.
            logger.info("Applying Custom Logger Rules :: " + ArrayUtils.safeArrayList(definitions));
            for (CustomLoggerDefinition definition : definitions)
            {
                // Must run before the parameter types are read, because it can rewrite them in
                // place, stripping out the condition parts so that only class names remain for the
                // index check and for the rule.
                setMatchConditions(definition);

                POJOMethodDefinition pojo = definition.getDefinition();

                String[] methodParameterTypes = pojo.getMethodParameterTypes();
                // Position of the exception argument among the method's parameters, checked
                // against the rewritten parameter list.
                int methodParamExceptionIndex = definition.getMethodParamExceptionIndex();
                // Valid indexes run from 0 to length minus 1. With three parameter types, index 2
                // is accepted, while 3 or -1 falls through to the warning branch.
                if (methodParamExceptionIndex >= 0 && methodParamExceptionIndex < methodParameterTypes.length)
                {
                    // The whole definition is carried with the rule as its context.
                    CustomLoggerMatchRuleContext customLoggerMatchRuleContext = new CustomLoggerMatchRuleContext(definition);
                    // The match type is converted to its boot form; the class, method and
                    // parameter types come from the POJO definition after any rewrite by
                    // setMatchConditions.
                    BCIMatchRule bciMatchRule = new BCIMatchRule(POJOMatchConverter.getPOJOMatchTypeBoot(pojo.getMatchType()), pojo.getClassName(), pojo.getMethodName(), Arrays.asList(methodParameterTypes), CustomLoggerInterceptor.class);
                    bciMatchRule.setRuleContext(customLoggerMatchRuleContext);
                    customLoggerRuleApplier.applyInterceptor(bciMatchRule);
                }
                else
                {
                    // The message prints the index next to the parameter count even when the index
                    // is negative rather than too large.
                    logger.warn("Skipping this ... Custom Logger definition is not accurate, methodParamExceptionIndex [" + methodParamExceptionIndex + "] >= [" + methodParameterTypes.length + "], FOR  " + definition);
                }
            }

            // Reached only if no definition threw; every rule accepted by the loop is in this one
            // set.
            customLoggerRuleApplier.finishApplyingNewSet();
        }
        catch (UnableToRetransformException e)
        {
            e.sendError(logger, this.getClass().getSimpleName() + ".applyCustomRules()");
        }
    }

    /**
     * Rewrites parameter strings of the form "type condition value" into plain type names plus
     * positional match conditions. Each parameter is split on runs of whitespace. Three tokens
     * give the type name and a condition, one token is kept unchanged, and any other count is
     * logged as an error. For example, "java.lang.String EQUALS timeout" at position 1 becomes the
     * type java.lang.String and a condition whose gatherer config targets position 1, matched with
     * a StringMatch built from EQUALS and timeout.
     */
    private void setMatchConditions(CustomLoggerDefinition definition)
    {
        POJOMethodDefinition pojo = definition.getDefinition();
        // Existing conditions win: a definition that already has them is left untouched, so a
        // second call on the same definition does nothing once conditions have been set here.
        if (pojo.getMatchConditions() != null && pojo.getMatchConditions().length > 0) {
            logger.warn("Match conditions already set in CustomLoggerDefinition, bailing out.");
            return;
        }
        String[] oldParameterTypes = pojo.getMethodParameterTypes();
        // A null or empty parameter list has nothing to parse, so the definition is left as it is.
        if (oldParameterTypes != null && oldParameterTypes.length > 0) {
            String[] newParameterTypes = new String[oldParameterTypes.length];
            // Created lazily, so a list with no three-token entries leaves both the conditions and
            // the parameter types unchanged.
            List<MethodInvocationDataMatchCondition> conditions = null;
            for (int i =0; i < oldParameterTypes.length; i++) {
                //parameter is here a string of the format <ORIGPARAM_CLASSNAME> <CONDITION> <CONDITIONPARAM>
                //separate these out, create a matchcondition, and adjust the parameter type
                String[] items = oldParameterTypes[i].split("\\s+"); // split around spaces
                // For example, "int X 5" splits into three tokens and "int" into one; a two-token
                // entry such as "int X" matches neither form.
                if (items.length == 3) {
                    newParameterTypes[i] = items[0];
                    if (conditions == null) {
                        conditions = new ArrayList<MethodInvocationDataMatchCondition>();
                    }
                    MethodInvocationDataMatchCondition matchCond = new MethodInvocationDataMatchCondition();
                    // The gatherer is tied to position i, so each condition applies to the same
                    // argument its type was written beside.
                    MethodInvocationDataGathererConfig cfg = MIDCUtils.createDataGathererConfig(null, "POSITION_GATHERER_TYPE", i, "TO_STRING_OBJECT_DATA_TRANSFORMER_TYPE");
                    matchCond.setMethodDataGathererConfig(cfg);
                    matchCond.setMatch(new StringMatch(items[1], items[2]));
                    conditions.add(matchCond);
                } else if (items.length == 1) {
                    // A single token is already a plain type name and is copied as is.
                    newParameterTypes[i] = oldParameterTypes[i];
                } else {
                    // Two tokens, or four or more, match neither form; such an entry is only
                    // logged.
                    logger.error("Bad input string: pattern not recognized: input string is " + oldParameterTypes[i]);
                }
            }
            // Parameter types are replaced only together with the conditions, so a list made up
            // only of plain types keeps its original array.
            if (conditions != null) {
                // Conditions are stored in the order their parameters appear.
                pojo.setMatchConditions(conditions.toArray(new MethodInvocationDataMatchCondition[0]));
                pojo.setMethodParameterTypes(newParameterTypes);
            }
        }

    }

    /**
     * Adds four rules for one Log4j-style class to the open loggerRuleApplier set. Error and fatal
     * with (Object, Throwable) go to exceptionInterceptor; error and fatal with (Object) go to
     * messageInterceptor. Every signature also requires a void return. It is used for both the
     * Log4j 1 category class and the Commons adapter, and it must run between the start and finish
     * calls in applyRules.
     */
    private void applyLog4jRules(StringMatch classNameMatcher, Class<? extends ALoggerExceptionInterceptor> exceptionInterceptor,
            Class<? extends ALoggerMessageInterceptor> messageInterceptor)
    {

        // Converted once and shared by all four filters built in this call.
        StringMatchBoot stringMatchBoot = StringMatchConverter.convertToStringMatchBoot(classNameMatcher);

        //error(java.lang.Object msg, Throwable t)
        MatchClassNameFilter log4jErrorFilter = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(ERROR_METHOD, "void",
                new String[] { "java.lang.Object", "java.lang.Throwable" }));
        TransformationRule log4jErrorRule = new TransformationRule(log4jErrorFilter, (Class) exceptionInterceptor);
        loggerRuleApplier.applyInterceptor(log4jErrorRule);

        //fatal(java.lang.Object msg, Throwable t)
        MatchClassNameFilter log4jFatalFilter = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(FATAL_METHOD, "void",
                new String[] { "java.lang.Object", "java.lang.Throwable" }));
        TransformationRule log4jFatalRule = new TransformationRule(log4jFatalFilter, (Class) exceptionInterceptor);
        loggerRuleApplier.applyInterceptor(log4jFatalRule);

        //error(java.lang.Object msg)
        MatchClassNameFilter log4jErrorFilter1 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(ERROR_METHOD, "void",
                new String[] { "java.lang.Object" }));
        // Message-only overloads go to the message interceptor.
        TransformationRule log4jErrorRule1 = new TransformationRule(log4jErrorFilter1, (Class) messageInterceptor);
        loggerRuleApplier.applyInterceptor(log4jErrorRule1);

        //fatal(java.lang.Object msg)
        MatchClassNameFilter log4jFatalFilter1 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(FATAL_METHOD, "void",
                new String[] { "java.lang.Object" }));
        TransformationRule log4jFatalRule1 = new TransformationRule(log4jFatalFilter1, (Class) messageInterceptor);
        loggerRuleApplier.applyInterceptor(log4jFatalRule1);
    }

    /**
     * Adds twenty-four rules for the Log4j 2 logger class to the open loggerRuleApplier set:
     * twelve error overloads and twelve fatal overloads built from Marker, Message, Object, String
     * and Throwable parameters. Every overload without a Throwable goes to messageInterceptor;
     * each Throwable overload is paired rule by rule below. None of these MethodInfo entries name
     * a return type. It must run between the start and finish calls in applyRules.
     */
    private void applyLog4j2Rules(StringMatch classNameMatcher, Class<? extends ALoggerExceptionInterceptor> exceptionInterceptor,
            Class<? extends ALoggerMessageInterceptor> messageInterceptor)
    {

        // One converted matcher is shared by all twenty-four filters.
        StringMatchBoot stringMatchBoot = StringMatchConverter.convertToStringMatchBoot(classNameMatcher);

        //error(Marker marker, Message message)
        ClassMethodFilter log4j2ErrorFilter = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(ERROR_METHOD, 
                                                                                                       ORG_LOG4J2_MARKER, 
                                                                                                       ORG_LOG4J2_MESSAGE));
        TransformationRule log4jRule = new TransformationRule(log4j2ErrorFilter, (Class) messageInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule);

        //error(Marker arg0, Object arg1)
        ClassMethodFilter log4j2ErrorFilter1 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(ERROR_METHOD, 
                                                                                                        ORG_LOG4J2_MARKER, 
                                                                                                        "java.lang.Object"));
        TransformationRule log4jRule1 = new TransformationRule(log4j2ErrorFilter1, (Class) messageInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule1);

        //error(Marker marker, java.lang.String message)
        ClassMethodFilter log4j2ErrorFilter2 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(ERROR_METHOD, 
                                                                                                        ORG_LOG4J2_MARKER, 
                                                                                                        "java.lang.String"));
        TransformationRule log4jRule2 = new TransformationRule(log4j2ErrorFilter2, (Class) messageInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule2);

        //error(Message message)
        ClassMethodFilter log4j2ErrorFilter3 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(ERROR_METHOD, 
                                                                                                        new String[] {ORG_LOG4J2_MESSAGE}));
        TransformationRule log4jRule3 = new TransformationRule(log4j2ErrorFilter3, (Class) messageInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule3);

        //error(java.lang.Object arg)
        ClassMethodFilter log4j2ErrorFilter4 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(ERROR_METHOD, 
                                                                                                        new String[] {"java.lang.Object"}));
        TransformationRule log4jRule4 = new TransformationRule(log4j2ErrorFilter4, (Class) messageInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule4);

        //error(java.lang.String msg)
        ClassMethodFilter log4j2ErrorFilter5 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(ERROR_METHOD, 
                                                                                                        new String[] {"java.lang.String"}));
        TransformationRule log4jRule5 = new TransformationRule(log4j2ErrorFilter5, (Class) messageInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule5);

        //error(Marker marker, Message message, java.lang.Throwable t)
        ClassMethodFilter log4j2ErrorFilter6 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(ERROR_METHOD, 
                                                                                                        ORG_LOG4J2_MARKER, 
                                                                                                        ORG_LOG4J2_MESSAGE, 
                                                                                                        "java.lang.Throwable"));
        TransformationRule log4jRule6 = new TransformationRule(log4j2ErrorFilter6, (Class) messageInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule6);

        //error(Marker arg0, Object arg1, java.lang.Throwable t)
        ClassMethodFilter log4j2ErrorFilter7 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(ERROR_METHOD, 
                                                                                                        ORG_LOG4J2_MARKER, 
                                                                                                        "java.lang.Object", 
                                                                                                        "java.lang.Throwable"));
        TransformationRule log4jRule7 = new TransformationRule(log4j2ErrorFilter7, (Class) exceptionInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule7);

        //error(Marker marker, java.lang.String message, java.lang.Throwable t)
        ClassMethodFilter log4j2ErrorFilter8 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(ERROR_METHOD, 
                                                                                                        ORG_LOG4J2_MARKER, 
                                                                                                        "java.lang.String", 
                                                                                                        "java.lang.Throwable"));
        TransformationRule log4jRule8 = new TransformationRule(log4j2ErrorFilter8, (Class) exceptionInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule8);

        //error(Message message, java.lang.Throwable t)
        ClassMethodFilter log4j2ErrorFilter9 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(ERROR_METHOD, 
                                                                                                        ORG_LOG4J2_MESSAGE, 
                                                                                                        "java.lang.Throwable"));
        TransformationRule log4jRule9 = new TransformationRule(log4j2ErrorFilter9, (Class) exceptionInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule9);

        //error(java.lang.Object arg0, java.lang.Throwable arg1)
        ClassMethodFilter log4j2ErrorFilter10 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(ERROR_METHOD, 
                                                                                                         "java.lang.Object", 
                                                                                                         "java.lang.Throwable"));

        TransformationRule log4jRule10 = new TransformationRule(log4j2ErrorFilter10, (Class) exceptionInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule10);

        //error(java.lang.String msg, java.lang.Throwable t)
        ClassMethodFilter log4j2ErrorFilter11 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(ERROR_METHOD, 
                                                                                                         "java.lang.String", 
                                                                                                         "java.lang.Throwable"));
        TransformationRule log4jRule11 = new TransformationRule(log4j2ErrorFilter11, (Class) exceptionInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule11);

        //fatal(Marker marker, Message message)
        ClassMethodFilter log4j2FatalFilter = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(FATAL_METHOD, 
                                                                                                        ORG_LOG4J2_MARKER, 
                                                                                                        ORG_LOG4J2_MESSAGE));
        // The fatal rules repeat the twelve error signatures in the same order.
        TransformationRule log4jRule12 = new TransformationRule(log4j2FatalFilter, (Class) messageInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule12);

        //fatal(Marker arg0, Object arg1)
        ClassMethodFilter log4j2FatalFilter1 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(FATAL_METHOD, 
                                                                                                         ORG_LOG4J2_MARKER, 
                                                                                                         "java.lang.Object"));
        TransformationRule log4jRule13 = new TransformationRule(log4j2FatalFilter1, (Class) messageInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule13);

        //fatal(Marker marker, java.lang.String message)
        ClassMethodFilter log4j2FatalFilter2 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(FATAL_METHOD, 
                                                                                                         ORG_LOG4J2_MARKER, 
                                                                                                         "java.lang.String"));
        TransformationRule log4jRule14 = new TransformationRule(log4j2FatalFilter2, (Class) messageInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule14);

        //fatal(Message message)
        ClassMethodFilter log4j2FatalFilter3 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(FATAL_METHOD, 
                                                                                                         new String[] {ORG_LOG4J2_MESSAGE}));
        TransformationRule log4jRule15 = new TransformationRule(log4j2FatalFilter3, (Class) messageInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule15);

        //fatal(java.lang.Object arg)
        ClassMethodFilter log4j2FatalFilter4 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(FATAL_METHOD, 
                                                                                                         new String[] {"java.lang.Object"}));
        TransformationRule log4jRule16 = new TransformationRule(log4j2FatalFilter4, (Class) messageInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule16);

        //fatal(java.lang.String msg)
        ClassMethodFilter log4j2FatalFilter5 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(FATAL_METHOD, 
                                                                                                         new String[] {"java.lang.String"}));
        TransformationRule log4jRule17 = new TransformationRule(log4j2FatalFilter5, (Class) messageInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule17);

        //fatal(Marker marker, Message message, java.lang.Throwable t)
        ClassMethodFilter log4j2FatalFilter6 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(FATAL_METHOD, 
                                                                                                         ORG_LOG4J2_MARKER, 
                                                                                                         ORG_LOG4J2_MESSAGE, 
                                                                                                         "java.lang.Throwable"));
        TransformationRule log4jRule18 = new TransformationRule(log4j2FatalFilter6, (Class) exceptionInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule18);

        //fatal(Marker arg0, Object arg1, java.lang.Throwable t)
        ClassMethodFilter log4j2FatalFilter7 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(FATAL_METHOD, 
                                                                                                         ORG_LOG4J2_MARKER, 
                                                                                                         "java.lang.Object", 
                                                                                                         "java.lang.Throwable"));
        TransformationRule log4jRule19 = new TransformationRule(log4j2FatalFilter7, (Class) exceptionInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule19);

        //fatal(Marker marker, java.lang.String message, java.lang.Throwable t)
        ClassMethodFilter log4j2FatalFilter8 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(FATAL_METHOD, 
                                                                                                         ORG_LOG4J2_MARKER, 
                                                                                                         "java.lang.String", 
                                                                                                         "java.lang.Throwable"));
        TransformationRule log4jRule20 = new TransformationRule(log4j2FatalFilter8, (Class) exceptionInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule20);

        //fatal(Message message, java.lang.Throwable t)
        ClassMethodFilter log4j2FatalFilter9 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(FATAL_METHOD, 
                                                                                                         ORG_LOG4J2_MESSAGE, 
                                                                                                         "java.lang.Throwable"));
        TransformationRule log4jRule21 = new TransformationRule(log4j2FatalFilter9, (Class) exceptionInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule21);

        //fatal(java.lang.Object arg0, java.lang.Throwable arg1)
        ClassMethodFilter log4j2FatalFilter10 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(FATAL_METHOD, 
                                                                                                          "java.lang.Object", 
                                                                                                          "java.lang.Throwable"));
        TransformationRule log4jRule22 = new TransformationRule(log4j2FatalFilter10, (Class) exceptionInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule22);

        //fatal(java.lang.String msg, java.lang.Throwable t)
        ClassMethodFilter log4j2FatalFilter11 = new MatchClassNameFilter(stringMatchBoot, new MethodInfo(FATAL_METHOD, 
                                                                                                          "java.lang.String", 
                                                                                                          "java.lang.Throwable"));
        TransformationRule log4jRule23 = new TransformationRule(log4j2FatalFilter11, (Class) exceptionInterceptor);
        loggerRuleApplier.applyInterceptor(log4jRule23);
    }

    /**
     * Reacts only to the formatted-message property. The new value is parsed with the current flag
     * as the default. A real change updates the flag and, unless the agent is still in premain,
     * rebuilds the Logback rule set.
     */
    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue)
    {
        if ("enable-logback-formatted-msg-tracking".equals(propertyName))
        {
            boolean tempFormattedMessagesEnabled = StringOperations.safeParseBoolean(newPropertyValue, formattedMessagesEnabled);
            // A value equal to the current flag triggers no rebuild, so repeated deliveries of one
            // setting have no effect.
            if (tempFormattedMessagesEnabled != formattedMessagesEnabled)
            {
                formattedMessagesEnabled = tempFormattedMessagesEnabled;
                // During premain only the flag is updated, so a later call to applyLogbackRules
                // builds the set according to it. For example, a change from true to false outside
                // premain rebuilds the set with no rules in it.
                if (!javaAgentBootExtension.isInPreMain())
                {
                    applyLogbackRules();
                }
            }
        }
    }
}
