/*
 * Decides which instrumentation rules apply to a class that is being transformed or redefined.
 * Rules are checked in list order. A rule is skipped as soon as any of its exclude entries matches
 * the class name. Otherwise it matches in one of three ways: an interface the redefined class
 * implements, an annotation on that class, or a name or pattern match on the class name. An
 * interface rule with no interface list instead tells InstrumentClassReview to forget the class,
 * so a later review cycle looks at it again.
 */
package com.cisco.mtagent.instrumentation;

import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.config.AgentConfiguration;
import com.cisco.mtagent.utils.AnnotationUtils;
import com.cisco.mtagent.utils.ClassUtils;
import com.cisco.mtagent.utils.MatchUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class InstrumentClassCandidate {

    private final ClassUtils classUtils;
    private final MatchUtils matchUtils;
    private final AnnotationUtils annotationUtils;
    private final AgentConfiguration agentConfiguration;
    private final InstrumentClassReview instrumentClassReview;
    private final Logger logger;
    
    public InstrumentClassCandidate(ClassUtils classUtils, MatchUtils matchUtils, AnnotationUtils annotationUtils, 
    		InstrumentClassReview instrumentClassReview, AgentConfiguration agentConfiguration, Logger logger) {
    	this.classUtils = classUtils;
    	this.matchUtils = matchUtils;
    	this.annotationUtils = annotationUtils;
    	this.agentConfiguration = agentConfiguration;
    	this.instrumentClassReview = instrumentClassReview;
    	this.logger = logger;    	
    }

    /**
     * Uses the rule list held by the agent configuration.
     */
    public List<InstrumentationRule> getRulesMatchingClass(String className, Class<?> classBeingRedefined) {
        return getRulesMatchingClass(className, classBeingRedefined, agentConfiguration.getInstrumentationRuleList());
    }

    /**
     * Returns the matching rules in the order of the given list, or null rather than an empty list
     * when none match, so callers must test for null. Interface rules can match only when
     * classBeingRedefined is non-null.
     */
    public List<InstrumentationRule> getRulesMatchingClass(String className, Class<?> classBeingRedefined, 
    		List<InstrumentationRule> ruleList) {
        List<InstrumentationRule> matchingRuleList = new ArrayList();
        classUtils.convertClassName(className);
        for (InstrumentationRule rule : ruleList) {
            boolean doExclude = false;
            if (rule.getExcludeClassNameInfo() != null) {
                // Each exclude entry is either a plain name string or a compiled Pattern, and the
                // loop stops at the first entry that matches. doExclude is therefore true only if
                // some entry matched.
                for (Object excludeClass : rule.getExcludeClassNameInfo()) {
                	if (excludeClass instanceof String)
                		doExclude = matchUtils.didMatchClass(null, (String)excludeClass, className);
                	else
                		doExclude = matchUtils.didMatchClass((Pattern)excludeClass, null, className);
                	if (doExclude)
                		break;
                }
            }
            if (doExclude) {
                continue;
            }
            if (rule.isInterface()) {
                List<WeakReference<Class>> interfaceClassList = rule.getInterfaceClassList();
                if (interfaceClassList == null) { //Just remove it from any hashes
                	// With no Class object there is no review key to clear, and the rule is
                	// skipped either way.
                	if (classBeingRedefined != null)
                		instrumentClassReview.clearAlreadyReInstrumentedMethod(classBeingRedefined);
                    continue;
                }
                if (classBeingRedefined != null && isMatchedInterface(rule, classBeingRedefined)) {
                    matchingRuleList.add(rule);
                }
            }
            else if (rule.isClassAnnotated()) {
            	// Annotation rules keep the annotation name in the class name field and test it
            	// against the Class object, not the name string.
            	if (annotationUtils.matchedAnnotationName(classBeingRedefined, rule.getClassName()))
            		matchingRuleList.add(rule);
            }
            else if (matchUtils.didMatchClass(rule.getClassMatchPattern(), rule.getClassName(), className)) {
                // Name rules pass both the precompiled pattern and the plain name to
                // didMatchClass, while each exclude entry passes only one of them.
                matchingRuleList.add(rule);
            }
        }
         
        // An empty result becomes null.
        return matchingRuleList.size() > 0 ? matchingRuleList : null;
    }
    
    /**
     * Returns at the first listed interface that is a supertype of the class. isAssignableFrom
     * also holds when the class is the interface itself.
     */
    private boolean isMatchedInterface(InstrumentationRule rule, Class classBeingRedefined) {
        for (WeakReference<Class> interfaceClass : rule.getInterfaceClassList()) {
            Class interfaceC = interfaceClass.get();
            // The interface class may already have been collected
            if (interfaceC != null && interfaceC.isAssignableFrom(classBeingRedefined)) {    
                return true;
            }
        }
        return false;    	
    }
}
