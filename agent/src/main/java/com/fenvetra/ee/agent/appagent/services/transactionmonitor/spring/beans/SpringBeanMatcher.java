/*
 * Decides whether an intercepted method call on an object satisfies a Spring bean match rule.
 * matchPayLoad takes the invoked object and method name from the payload's method environment and
 * hands them to matchSpringBean, which runs five checks in a fixed order: bean ID, class name,
 * declared interface, superclass, then method name. A check whose rule part is null passes without
 * effect. A check that fails ends the chain with false. A matching part sets a flag shared by all
 * checks through an AtomicReference, so a call matches only if every part that is set matches and
 * at least one part is set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchType;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.spring.beans.SpringBeanMatchRule;
import com.fenvetra.ee.util.dtoconvert.StringMatchConverter;

import java.util.concurrent.atomic.AtomicReference;

public class SpringBeanMatcher implements IMatchPointRuleMatcher {

    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SpringBeanMatcher");

    /**
     * The cast of the payload to BasicMatchPointPayload and of the rule to SpringBeanMatchRule
     * assumes the caller pairs this matcher only with those types; any other type throws
     * ClassCastException here, before the try block in matchSpringBean.
     */
    public TransactionMatchType matchPayLoad(IMatchPointPayload iPayLoad, IMatchPointRule matchRule, String definitionName, boolean isExcludeRule) {
        BasicMatchPointPayload payLoad = (BasicMatchPointPayload) iPayLoad;
        // A new flag for each call keeps the result of one call from leaking into the next, so a
        // single matcher instance can be shared.
        AtomicReference<Boolean> match = new AtomicReference<Boolean>(false);

        SpringBeanMatchRule springBeanMatchRule = (SpringBeanMatchRule) matchRule;

        if (logger.isTraceEnabled()) {
            logger.trace("matching spring bean payload" + springBeanMatchRule);
        }

        Object springBean = payLoad.getMethodEnv().getInvokedObject();
        // Without an invoked object there is no class to test, so no rule can match.
        if (springBean == null)
            return TransactionMatchType.NO_MATCH;

        String springBeanMethodName = payLoad.getMethodEnv().getMethodName();
        if (matchSpringBean(springBeanMatchRule, springBean, springBeanMethodName, match)) {
            return TransactionMatchType.MATCH;
        }

        return TransactionMatchType.NO_MATCH;
    }


    /**
     * Returns the flag rather than true, so a rule with every part null fails: each check returns
     * true without setting the flag, and the result is false. With only a class name set and
     * matching, that check sets the flag, the other four pass untouched, and the result is true.
     */
    public boolean matchSpringBean(SpringBeanMatchRule springBeanMatchRule,
                                   Object springBean, String springBeanMethodName, AtomicReference<Boolean> match) {

        try {


            if(!matchSpringBeanID(springBeanMatchRule, springBean, springBeanMethodName , match)){
                return false;
            }

            if(!matchClassName(springBeanMatchRule, springBean, springBeanMethodName, match)){
                return false;
            }

            if(!matchBusinessIntf(springBeanMatchRule, springBean, springBeanMethodName, match)){
                return false;
            }

            if(!matchSuperClass(springBeanMatchRule, springBean, springBeanMethodName, match)){
                return false;
            }


            if(!matchMethod(springBeanMatchRule, springBean, springBeanMethodName, match)){
                return false;
            }







        } catch (Exception e) {
            return false;
        }
        return match.get();
    }

    /**
     * Tests the ID that BeanResolveInterceptor.getBeanID returns for the object's runtime class
     * name, not the class name itself.
     */
    private boolean matchSpringBeanID(SpringBeanMatchRule springBeanMatchRule,
                                   Object springBean, String springBeanMethodName, AtomicReference<Boolean> match) {
        if (springBeanMatchRule.getBeanID() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Matching SpringBean ID ->" + springBeanMatchRule.getBeanID().getMatchPattern() + "-with" +
                        BeanResolveInterceptor.getBeanID(springBean.getClass().getName()));
            }
            if (!springBeanMatchRule.getBeanID().matchString(
                    BeanResolveInterceptor.getBeanID(springBean.getClass().getName()))) {
                return false;
            }
            match.set(true);
            if (logger.isDebugEnabled()) {
                logger.debug("Matches SpringBean ID -" + BeanResolveInterceptor.getBeanID(springBean.getClass().getName()));
            }
        }
        return true;
    }

    private boolean matchClassName(SpringBeanMatchRule springBeanMatchRule,
                                   Object springBean, String springBeanMethodName, AtomicReference<Boolean> match) {


        if (springBeanMatchRule.getClassName() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Matching Class Name ->" + springBeanMatchRule.getClassName().getMatchPattern() + "with "
                        + springBean.getClass().getName());
            }

            if (!springBeanMatchRule.getClassName().matchString(springBean.getClass().getName())) {
                return false;
            }
            match.set(true);
            if (logger.isDebugEnabled()) {
                logger.debug("Matches Class Name -"+ springBean.getClass().getName());
            }
        }
        return  true;
    }

    /**
     * Converts the rule's pattern with StringMatchConverter before
     * ReflectionUtility.declaresInterface tests the object's runtime class against it. The
     * superclass check below does the same with declaresSuperClass.
     */
    private boolean matchBusinessIntf(SpringBeanMatchRule springBeanMatchRule,
                                   Object springBean, String springBeanMethodName, AtomicReference<Boolean> match) {

        if (springBeanMatchRule.getBusinessIntf() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Matching Business Intf  ->" + springBeanMatchRule.getBusinessIntf().getMatchPattern());
            }

            if (!ReflectionUtility.declaresInterface(springBean.getClass(), StringMatchConverter
                    .convertToStringMatchBoot(springBeanMatchRule.getBusinessIntf()))) {
                return false;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Matches Business Intf  ->"+
                        springBeanMatchRule.getBusinessIntf().getMatchPattern());
            }
            match.set(true);
        }
        return  true;
    }

    private boolean matchSuperClass(SpringBeanMatchRule springBeanMatchRule,
                                      Object springBean, String springBeanMethodName, AtomicReference<Boolean> match) {



        if (springBeanMatchRule.getExtendsFromClass() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Matching extends from class  ->" + springBeanMatchRule.getExtendsFromClass().getMatchPattern());
            }
            if (!ReflectionUtility.declaresSuperClass(springBean.getClass(), StringMatchConverter
                    .convertToStringMatchBoot(springBeanMatchRule.getExtendsFromClass()))) {
                return false;
            }
            match.set(true);
            if (logger.isDebugEnabled()) {
                logger.debug("Matches Extends Super Class Name -"+
                        springBeanMatchRule.getExtendsFromClass().getMatchPattern());
            }
        }
        return  true;
    }


    /**
     * The method list is read as alternatives: the first entry that matches the method name ends
     * the search with success. A non-null but empty list, or a list with no matching entry, fails
     * the whole rule.
     */
    private boolean matchMethod(SpringBeanMatchRule springBeanMatchRule,
                                      Object springBean, String springBeanMethodName, AtomicReference<Boolean> match) {



        if (springBeanMatchRule.getMethodMatchData() != null) {
            for (StringMatch methodNameMatcher : springBeanMatchRule.getMethodMatchData()) {
                if (methodNameMatcher.matchString(springBeanMethodName)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Match Class + Match Method Name )))))))))))))))))" + springBean.getClass().getName()+"Method Name..-" +springBeanMethodName );
                    }
                    match.set(true);
                    return true;

                }
            }
            return false;
        }
        return  true;
    }
}
