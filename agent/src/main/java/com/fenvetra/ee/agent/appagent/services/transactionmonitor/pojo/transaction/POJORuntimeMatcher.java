/*
 * Matches an intercepted method call against a POJO match rule and builds a transaction name from
 * it. matchPayLoad splits on whether the call has an invoked object: instance calls go through
 * matchMethod, where the rule's class match type picks one of several class tests, and static
 * calls only compare the class name string. In both cases the class must match before any
 * method-name pattern is tried. getNameForMatchingPayload runs the rule's split configs through
 * POJOTransactionIdentifier, joins the non-empty results with dots, applies the rule's exclude
 * pattern and prefixes the definition name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointNameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchType;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtoconvert.StringMatchConverter;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * <p/>
 * This class is used to match a payload
 * against a POJO match rule
 * <p/>
 */
public class POJORuntimeMatcher implements IMatchPointRuleMatcher, IMatchPointNameResolver {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.POJORuntimeMatcher");
    public static final String SUFFIX_SEPARATOR = ".";

    /**
     * The payload must be a BasicMatchPointPayload and the rule a POJOMatchRule, or these casts
     * throw ClassCastException. The result is only ever MATCH or NO_MATCH.
     */
    public TransactionMatchType matchPayLoad(IMatchPointPayload payLoad, IMatchPointRule matchRuleParam, String definitionName, boolean isExcludeRule) {
        POJOMatchRule matchRule = (POJOMatchRule)matchRuleParam;
        MethodExecutionEnvironment methodEnv = ((BasicMatchPointPayload)payLoad).getMethodEnv();

        //the class pattern may use '/' as package separator, so normalize it to '.'
        StringMatch classMatch = new StringMatch(matchRule.getClassMatch().getMatchType(), matchRule.getClassMatch().getMatchPattern().replace('/', '.'));

        boolean matched;
        // A null invoked object is what marks a static call. For example, a rule pattern
        // "com/foo/Bar" is tested as "com.foo.Bar" in either branch.
        if(methodEnv.getInvokedObject() != null) {
            //the method invoke environment is an instance method
            this.logDebugMatchPayload(matchRule, methodEnv);
            Class clz = methodEnv.getInvokedObject().getClass();
            String className = methodEnv.getClassName();
            String methodName = methodEnv.getMethodName();
            matched = this.matchMethod(clz, className, methodName, matchRule, classMatch);
        }
        else {
            //The method invoke environment is a static method
            logger.debug("matching static method for class name [" + methodEnv.getClassName() + "] method name [" + methodEnv.getMethodName()+"]");
            String className = methodEnv.getClassName();
            String methodName = methodEnv.getMethodName();
            matched = this.matchStaticMethod(className, methodName, matchRule, classMatch);
        }

        return matched ? TransactionMatchType.MATCH : TransactionMatchType.NO_MATCH;
    }

    /**
     * Only called on the instance branch, where getInvokedObject() is known to be non-null, so the
     * second message can call getClass() on it.
     */
    private void logDebugMatchPayload(POJOMatchRule matchRule, MethodExecutionEnvironment methodEnv) {
        if(logger.isDebugEnabled()) {
            logger.debug("matching payload ["+matchRule.getClassMatch().getMatchType() + "-" + matchRule.getClassMatch().getMatchPattern().replace('/', '.'));
            logger.debug("matching with [" + methodEnv.getInvokedObject().getClass() + "-method name " + methodEnv.getMethodName());
        }
    }

    /**
     * Public entry for instance calls: the class test must pass first, then the first method
     * pattern that matches the name gives true. An empty method-match array always yields false.
     */
    public boolean matchMethod(Class cls, String actualClassName, String methodName, POJOMatchRule matchRule, StringMatch classMatch) {
        boolean matches = this.matchesClass(cls, actualClassName, matchRule, classMatch);
        if (matches) {
            for (StringMatch methodNameMatch : matchRule.getMethodMatch()) {
                if (methodNameMatch.matchString(methodName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Chooses the class test from the rule's POJOMatchType. Only MATCHES_CLASS compares names
     * directly; the other three types check the runtime class through AgentReflectionUtility,
     * using the boot form of the pattern.
     */
    private boolean matchesClass(Class cls, String actualClassName, POJOMatchRule matchRule, StringMatch classMatch) {
        if (logger.isDebugEnabled()) {
            logger.debug("matching class [" + ReflectionUtilityCommon.getName(cls) + "] match class type [" + matchRule.getMatchClassType() + "]");
        }

        POJOMatchType pmt = matchRule.getMatchClassType();
        StringMatchBoot stringMatchBoot = StringMatchConverter.convertToStringMatchBoot(classMatch);

        switch (pmt) {
            case MATCHES_CLASS:
                // Either name is enough: the runtime class of the invoked object, or the class
                // name recorded in the execution environment.
                return classMatch.matchString(ReflectionUtilityCommon.getName(cls)) || classMatch.matchString(actualClassName);

            case IMPLEMENTS_INTERFACE:
                return AgentReflectionUtility.implementsInterface(cls, stringMatchBoot);

            case INHERITS_FROM_CLASS:
                return AgentReflectionUtility.extendsFromClass(cls, stringMatchBoot);

            case HAS_CLASS_ANNOTATION:
                return AgentReflectionUtility.hasDirectAnnotation(cls, stringMatchBoot);

            // Any other match type never matches.
            default:
                return false;
        }
    }

    /**
     * A static call has no object to inspect, so the rule's match class type is not consulted
     * here. Interface, superclass and annotation rules are therefore tested as a plain match on
     * the class name.
     */
    private boolean matchStaticMethod(String className, String methodName, POJOMatchRule matchRule, StringMatch classMatch) {
        if (classMatch.matchString(className)) {
            for (StringMatch methodNameMatch : matchRule.getMethodMatch()) {
                if (methodNameMatch.matchString(methodName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the rule has no split configs, when every part is empty, or when the
     * joined part matches the exclude pattern. Example: definition "Orders" with split results
     * "create" and "42" gives "Orders.create.42".
     */
    public String getNameForMatchingPayload(IMatchPointPayload payLoad, IMatchPointRule matchRule, String definitionName,ADBoolean shouldDeferIdentification) {
        MethodExecutionEnvironment invokedMethodEnv = ((BasicMatchPointPayload)payLoad).getMethodEnv();
        POJOMatchRule rule = (POJOMatchRule) matchRule;
        SplitConfig[] splitConfigs = rule.getSplitConfig();

        if (null != splitConfigs) {
            // each split config contributes one part of the name; the parts are joined
            // and then appended to the definitionName as a suffix

            StringBuilder identifiedNameBuilder = new StringBuilder();

            for(int i=0; i<splitConfigs.length; i++) {
                SplitConfig splitConfig = splitConfigs[i];
                // operation type 0 contributes nothing to the name
                if (splitConfig.getSplitOperationType() != 0) {
                    String name = POJOTransactionIdentifier.getNameForMatchingPayload(invokedMethodEnv, splitConfig.getSplitOperationType(),
                        splitConfig.getSplitOperation(), definitionName);
                    if (StringOperations.isNotEmpty(name)) {
                        if (identifiedNameBuilder.length() > 0) {
                            // separate the results of multiple split configs
                            identifiedNameBuilder.append(SUFFIX_SEPARATOR);
                        }
                        identifiedNameBuilder.append(name);
                    }
                }
            }

            // Stays empty if every config had type 0 or produced an empty name, which leads to the
            // null return below.
            String identifiedName = identifiedNameBuilder.toString();

            if(logger.isDebugEnabled()){
                logger.debug("Identified Name from POJO Splitter "+identifiedName);
            }

            if(!StringOperations.isEmpty(identifiedName)) {
                if(rule.getExcludes() != null){
                    // The exclude pattern is tested against the joined parts only, without the
                    // definition prefix.
                    if(rule.getExcludes().matchString(identifiedName)){
                        return null;
                    }
                }
                StringBuilder sb = new StringBuilder(definitionName);
                return sb.append(SUFFIX_SEPARATOR).append(identifiedName).toString();
            }
        }
        return null;
    }

}
