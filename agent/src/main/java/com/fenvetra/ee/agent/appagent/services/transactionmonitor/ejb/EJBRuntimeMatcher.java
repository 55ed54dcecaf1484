/*
 * Decides whether an intercepted EJB call satisfies an EJB match rule. matchPayLoad turns the
 * payload into a bean class and a method name. The public matchEJB then runs six checks in a fixed
 * order: bean type, bean name, class name, business interface, superclass and method name. Each
 * check returns false to reject at once, and returns true without effect when its rule field is
 * null. When its field is present and satisfied, it sets a shared match flag. The result is that
 * flag, so a rule whose fields are all null never matches.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.WLEJBMatchPointPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb.EJBMatchRule;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtoconvert.StringMatchConverter;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class EJBRuntimeMatcher implements IMatchPointRuleMatcher {

    private static final IADLogger logger =  ADLoggerFactory.getLogger("com.fenvetra.EJBRuntimeMatcher");

    /**
     * Shared set of the four EJB annotation names. It is filled once in the static block and
     * handed out by getEjbAnnotationSet without copying.
     */
    private static final Set<String> EJB_ANNOTATION_SET = new HashSet<String>(4);

    static {
        EJB_ANNOTATION_SET.add(EJBRules.STATELESS_BEAN_ANNOTATION);
        EJB_ANNOTATION_SET.add(EJBRules.STATEFUL_BEAN_ANNOTATION);
        EJB_ANNOTATION_SET.add(EJBRules.MESSAGE_DRIVEN_BEAN_ANNOTATION);
        EJB_ANNOTATION_SET.add(EJBRules.ENTITY_BEAN_ANNOTATION);
    }

    /**
     * Returns the static set itself, so a caller that changes it changes the annotations that
     * every later bean-name lookup considers.
     */
    public static Set<String> getEjbAnnotationSet() {
        return EJB_ANNOTATION_SET;
    }

    @Override
    public TransactionMatchType matchPayLoad(IMatchPointPayload iPayLoad,
            IMatchPointRule matchRule, String definitionName, boolean isExcludeRule) {

        // The cast requires a BasicMatchPointPayload or its WebLogic subtype; any other payload
        // type throws ClassCastException here.
        BasicMatchPointPayload payLoad = (BasicMatchPointPayload)iPayLoad;
        // Without an invoked instance there is no class to inspect, so the call is reported as no
        // match instead of failing later on a null.
        if (payLoad.getMethodEnv().getInvokedObject() == null) {
            logger.debug("No EJB instance found for method [" 
                    + payLoad.getMethodEnv().getMethodName() + "] for class [" 
                    + payLoad.getMethodEnv().getClassName() + "]");
            return TransactionMatchType.NO_MATCH;
        }

        // The rule is cast to EJBMatchRule, so passing any other rule type throws
        // ClassCastException.
        return this.matchEJB((EJBMatchRule)matchRule, payLoad, isExcludeRule) ? TransactionMatchType.MATCH : TransactionMatchType.NO_MATCH;
    }

    private boolean matchEJB(EJBMatchRule ejbMatchRule, BasicMatchPointPayload payload, boolean isExcludeRule) {
        try {
            // A WebLogic payload that carries both a bean class and a non-empty method name is
            // matched on those values instead of on the invoked object's class and the
            // environment's method name.
            if(payload instanceof WLEJBMatchPointPayload && 
                    ((WLEJBMatchPointPayload)payload).getEjbBeanClass() != null && 
                    !StringOperations.isEmpty(((WLEJBMatchPointPayload)payload).getMethodName()))
                return matchEJB(ejbMatchRule, ((WLEJBMatchPointPayload)payload).getEjbBeanClass(), ((WLEJBMatchPointPayload)payload).getMethodName() , isExcludeRule); 
                
            else return matchEJB(ejbMatchRule, payload.getMethodEnv().getInvokedObject().getClass(), payload.getMethodEnv().getMethodName(), isExcludeRule);
        } catch (Exception e) {
            // Any exception while extracting the class or the method name ends as no match, logged
            // only at debug level.
            if (logger.isDebugEnabled()) {
                logger.debug("Error occurred while trying to retrieve ejb bean class - ", e);
            }
        }
        return false;
    }

    /**
     * @param ejbMatchRule the rule to match against
     * @param cls the EJB class
     * @param ejbMethodName the invoked method name
     * @param isExcludeRule specifies whether this is an exclude rule or not
     * @return whether the class and method match the rule
     */
    public boolean matchEJB(EJBMatchRule ejbMatchRule, Class cls, String ejbMethodName, boolean isExcludeRule) {

        // One flag shared by all six checks and local to this call. It starts false, and only a
        // check whose rule field is present and satisfied turns it true.
        AtomicReference<Boolean> match = new AtomicReference<Boolean>(false);
        if (logger.isTraceEnabled()) {
            logger.trace("Matching EJB" + cls);
        }

        // Any false return rejects immediately and skips the later checks. Example: a rule with
        // only a matching class-name pattern passes the type and name checks untouched, sets the
        // flag in matchClassName, passes the last three, and returns true. A rule with no fields
        // set passes all six and still returns false.
        try {
            if(!matchEJBType(ejbMatchRule, cls, ejbMethodName, match)) return false;
            if(!matchEJBName(ejbMatchRule, cls, ejbMethodName, match)) return false;
            if(!matchClassName(ejbMatchRule, cls, ejbMethodName, match, isExcludeRule)) return false;
            if(!matchBusinessIntf(ejbMatchRule, cls, ejbMethodName, match)) return false;
            if(!matchSuperClass(ejbMatchRule, cls, ejbMethodName, match)) return false;
            if(!matchMethod(ejbMatchRule, cls, ejbMethodName, match)) return false;
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("match failed for " + cls.getName());
            }
            return false;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("match return for " + cls.getName());
        }

        // True only if at least one rule field was present and every present field matched.
        return match.get();
    }

    /**
     * Tries annotation-based typing first and falls back to legacy interfaces, so a bean typed
     * either way satisfies the rule. Any exception counts as a type mismatch.
     */
    private boolean matchEJBType(EJBMatchRule ejbMatchRule, Class cls,
            String ejbMethodName, AtomicReference<Boolean> match) {
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("matching EJB 30 type");
            }

            // matchEJB30Type returns true without touching the flag when the rule has no type. The
            // fallback therefore runs only when a type was requested and no annotation fitted.
            if(this.matchEJB30Type(ejbMatchRule, cls, ejbMethodName, match)) return true;
            else return this.matchOlderEJBTypes(ejbMatchRule, cls, ejbMethodName, match);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Example: for SESSION, a class found by the recursive lookup to carry Stateless or Stateful
     * sets the flag. A class with neither returns false, so matchEJBType then tries the
     * SessionBean interface.
     */
    private boolean matchEJB30Type(EJBMatchRule ejbMatchRule, Class cls,
            String ejbMethodName, AtomicReference<Boolean> match) {
        if (ejbMatchRule.getEjbType() != null) {
            switch (ejbMatchRule.getEjbType()) {
            case SESSION:
                if (!ReflectionUtility.hasDirectAnnotationRecursively(cls,
                        EJBRules.STATELESS_BEAN_ANNOTATION)
                        && !ReflectionUtility.hasDirectAnnotationRecursively(
                                cls, EJBRules.STATEFUL_BEAN_ANNOTATION)) {
                    return false;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(cls.getName() + " is a Session Bean");
                }
                match.set(true);
                break;

            case MESSAGEDRIVEN:
                if (!ReflectionUtility.hasDirectAnnotationRecursively(cls,
                        EJBRules.MESSAGE_DRIVEN_BEAN_ANNOTATION)) {
                    return false;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(cls.getName() + " is an MDB");
                }
                match.set(true);
                break;

            case ENTITY:
                if (!ReflectionUtility.hasDirectAnnotationRecursively(cls,
                        EJBRules.ENTITY_BEAN_ANNOTATION)) {
                    return false;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(cls.getName() + " is an Entity Bean");
                }
                match.set(true);
                break;

            // A type value other than the three handled leaves the flag false, so the check below
            // returns false and the legacy check gets its turn.
            default:
                break;
            }
            // This is the first check to run, so the flag can only be true here if a case above
            // set it.
            if (!match.get()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(cls.getName() + " could not find EJB 30 match");
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Mirrors the annotation check, using the EJB 2.x interfaces instead. Unlike that check, an
     * unhandled type value falls through to true without setting the flag.
     */
    private boolean matchOlderEJBTypes(EJBMatchRule ejbMatchRule, Class cls,
            String ejbMethodName, AtomicReference<Boolean> match) {
    
        if (logger.isDebugEnabled()) {
            logger.debug(cls.getName() + " matching EJB 20 types");
        }
        if (ejbMatchRule.getEjbType() != null) {
            switch (ejbMatchRule.getEjbType()) {
            case SESSION:
                if (!ReflectionUtility.declaresInterfaceRecursively(cls,
                        EJBRules.SESSION_BEAN_INTERFACE)) {
                    return false;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(cls.getName() + " is a Session Bean");
                }
                match.set(true);
                break;

            case MESSAGEDRIVEN:
                if (!ReflectionUtility.declaresInterfaceRecursively(cls,
                        EJBRules.MESSAGE_DRIVEN_BEAN_INTERFACE)) {
                    return false;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(cls.getName() + " is an MDB");
                }
                match.set(true);
                break;

            case ENTITY:
                if (!ReflectionUtility.declaresInterfaceRecursively(cls,
                        EJBRules.ENTITY_BEAN_INTERFACE)) {
                    return false;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(cls.getName() + " is an Entity Bean");
                }
                match.set(true);
                break;

            default:
                break;
            }
        }

        return true;
    }

    /**
     * Reads the name element from whichever of the four EJB annotations ReflectionUtility's
     * recursive lookup finds. An empty or absent name falls back to the simple class name.
     * Example: an unnamed Stateless com.acme.OrderBean is matched as OrderBean.
     */
    private boolean matchEJBName(EJBMatchRule ejbMatchRule, Class cls,
            String ejbMethodName, AtomicReference<Boolean> match) {
        if (ejbMatchRule.getEjbName() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Matching EJB Name "
                        + ejbMatchRule.getEjbName().getMatchPattern() + "from rule ");
            }

            // check the EJB annotations for the "name" element
            String ejbName = null;

            try {
                ejbName = (String) ReflectionUtility
                        .getAnnotationElementRecursively(cls,
                                getEjbAnnotationSet(),
                                EJBRules.EJB_ANNOTATION_NAME_ELEMENT);
            } catch (ReflectionException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("error reading ejb name" + e.getMessage(), e);
                }
                // A failed annotation read rejects the class rather than falling back to the
                // simple name.
                return false;
            }

            if (StringOperations.isEmpty(ejbName)) {
                // default is the simple name
                ejbName = cls.getSimpleName();
            }

            if (!ejbMatchRule.getEjbName().matchString(ejbName)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Does not match EJB Name " + ejbName);
                }
                return false;

            } else {
                match.set(true);
                if (logger.isDebugEnabled()) {
                    logger.debug("Matches EJB Name " + ejbName);
                }
            }
        }
        return true;
    }

    /**
     * Exclude rules compare only the concrete class name, while include rules also accept a match
     * on any superclass name. Example: for the pattern com.acme.BaseBean, a subclass
     * com.acme.OrderBean passes under an include rule but is rejected under an exclude rule.
     */
    private boolean matchClassName(EJBMatchRule ejbMatchRule, Class cls,
            String ejbMethodName, AtomicReference<Boolean> match, boolean isExcludeRule) {
        if (ejbMatchRule.getClassName() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Matching Class Name -"
                        + ejbMatchRule.getClassName().getMatchPattern() + " with "
                        + cls.getName());
            }
            if(isExcludeRule){
                if (!ejbMatchRule.getClassName().matchString(cls.getName())) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Does not match Class Name ->"
                                + ejbMatchRule.getClassName().getMatchPattern() + " with " + cls.getName());
                    }
                    // Return early as we'll never be able to match the class name
                    return false;
                } else {
                    match.set(true);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Matches Class Name -" + cls.getName());
                    }
                }
            }
            else{
                // include rules also match against superclass names
                if (!this.matchEJBClassNameRecursively(ejbMatchRule, cls)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Does not match Class Name ->"
                                + ejbMatchRule.getClassName().getMatchPattern() + " with " + cls.getName());
                    }
                    // Return early as we'll never be able to match the class name
                    return false;
                } else {
                    match.set(true);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Matches Class Name -" + cls.getName());
                    }
                }
            }   
        }
        return true;
    }

    /**
     * Walks from cls up through getSuperclass until null and tests each name, so java.lang.Object
     * is tested last. Interfaces are never tested.
     */
    private boolean matchEJBClassNameRecursively(EJBMatchRule ejbMatchRule, Class cls) {
        Class clz = cls;
        while(clz != null){
            if(ejbMatchRule.getClassName().matchString(clz.getName()))
                return true;
            clz = clz.getSuperclass();
        }
        return false;
    }

    /**
     * Converts the rule's StringMatch into the StringMatchBoot form that ReflectionUtility
     * accepts. The check passes if either the recursive annotation lookup or the recursive
     * interface lookup matches the pattern.
     */
    private boolean matchBusinessIntf(EJBMatchRule ejbMatchRule, Class cls,
            String ejbMethodName, AtomicReference<Boolean> match) {
        if (ejbMatchRule.getBusinessIntf() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("matching business intf -"
                        + ejbMatchRule.getBusinessIntf());
            }

            StringMatchBoot stringMatchBoot = StringMatchConverter
                    .convertToStringMatchBoot(ejbMatchRule.getBusinessIntf());

            if (!ReflectionUtility.hasDirectAnnotationRecursively(cls,
                    stringMatchBoot)
                    && !ReflectionUtility.declaresInterfaceRecursively(cls,
                            stringMatchBoot)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("does not match business intf -"
                            + ejbMatchRule.getBusinessIntf() + "-" + cls.getName());
                }
                return false; // does not match
            } else {
                match.set(true);
                if (logger.isDebugEnabled()) {
                    logger.debug("Matches Business Inf Name -"
                            + ejbMatchRule.getBusinessIntf().getMatchPattern() + "-"
                            + cls.getName());
                }
            }
        }
        return true;
    }

    /**
     * Passes only if ReflectionUtility's recursive superclass search finds a name matching the
     * extends-from pattern.
     */
    private boolean matchSuperClass(EJBMatchRule ejbMatchRule, Class cls,
            String ejbMethodName, AtomicReference<Boolean> match) {
        if (ejbMatchRule.getExtendsFromClass() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("matching extends super class -"
                        + ejbMatchRule.getExtendsFromClass());
            }

            StringMatchBoot stringMatchBoot = StringMatchConverter
                    .convertToStringMatchBoot(ejbMatchRule.getExtendsFromClass());

            if (!ReflectionUtility.declaresSuperClassRecursively(cls,
                    stringMatchBoot)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("matches extends super class -"
                            + ejbMatchRule.getExtendsFromClass() + "-with class "
                            + cls.getName());
                }
                return false;
            } else {
                match.set(true);
                if (logger.isDebugEnabled()) {
                    logger.debug("Matches Extends Super Class Name -"
                            + ejbMatchRule.getExtendsFromClass().getMatchPattern());
                }
            }
        }
        return true;
    }

    /**
     * Passes if any one of the rule's method patterns matches the invoked method name. The first
     * hit sets the flag and ends the loop.
     */
    private boolean matchMethod(EJBMatchRule ejbMatchRule, Class cls,
            String ejbMethodName, AtomicReference<Boolean> match) {
        if (ejbMatchRule.getMethodMatchData() != null) {
            
            for (StringMatch methodNameMatch : ejbMatchRule.getMethodMatchData()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("matching class and method name" + cls.getName()
                            + "with-" + ejbMethodName);
                }
                if (methodNameMatch.matchString(ejbMethodName)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("matches class and method name" + cls.getName()
                                + "with-" + ejbMethodName);
                    }
                    match.set(true);
                    return true;
                }
            }
            // A non-null but empty pattern list also lands here, so it rejects every method. A
            // null list, by contrast, imposes no constraint.
            return false;
        }
        return true;
    }    
}
