/*
 * Decides whether a Struts action payload satisfies a StrutsActionMatchRule by checking up to
 * three optional patterns in turn: action class name, action name and method name. A pattern left
 * null on the rule is skipped, and a present pattern that fails ends matching with false. A shared
 * AtomicReference flag starts false and is set true by each pattern that matches. The result is
 * therefore true only if at least one pattern was present and every present pattern matched.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchType;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.struts.StrutsActionMatchRule;

import java.util.concurrent.atomic.AtomicReference;

public class StrutsActionRuntimeMatcher implements IMatchPointRuleMatcher {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.StrutsActionRuntimeMatcher");

    @Override
    public TransactionMatchType matchPayLoad(IMatchPointPayload payLoad, IMatchPointRule matchRule, String definitionName, boolean isExcludeRule) {
        // Starts false so a rule with all three patterns null yields NO_MATCH rather than matching
        // everything.
        AtomicReference<Boolean> match = new AtomicReference<Boolean>(false);
        // Both casts assume the caller pairs this matcher with Struts payloads and rules. A wrong
        // type throws ClassCastException here, outside the try block in matchStrutsAction.
        IStrutsActionPayload strutsRequest = (IStrutsActionPayload) payLoad;
        StrutsActionMatchRule strutsActionRule = (StrutsActionMatchRule) matchRule;
        return matchStrutsAction(strutsRequest, strutsActionRule, match) ?
                TransactionMatchType.MATCH : TransactionMatchType.NO_MATCH;
    }

    /**
     * Example: the rule has a null class pattern, an action pattern accepting "login" and a null
     * method pattern, and the payload's action is login. The class check is skipped, the action
     * check sets the flag, the method check is skipped, and true is returned. Had the method
     * pattern been present and failed, false would come back despite the earlier success.
     */
    public boolean matchStrutsAction(IStrutsActionPayload strutsRequest, StrutsActionMatchRule strutsActionRule, AtomicReference<Boolean> match) {

        try {
            //match className
            if (!matchClassName(strutsRequest, strutsActionRule, match)) {
                return false;
            }

            // match action name
            if (!matchActionName(strutsRequest, strutsActionRule, match)) {
                return false;
            }

            // match action method name
            if (!matchActionMethodName(strutsRequest, strutsActionRule, match)) {
                return false;
            }
        } catch (Exception e) {
            // Any exception thrown by a pattern or payload getter counts as no match.
            return false;
        }

        return match.get();
    }

    /**
     * Returns false only when the rule has a class pattern and it rejects the payload's class
     * name; otherwise it returns true. The flag is set only when a pattern was present and
     * matched.
     */
    private boolean matchClassName(IStrutsActionPayload strutsRequest, StrutsActionMatchRule strutsActionRule, AtomicReference<Boolean> match) {
        if (strutsActionRule.getActionClassName() != null) {
            // The debug guard avoids building the concatenated message when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("Matching class Name ->" + strutsActionRule.getActionClassName().getMatchPattern() + " with" + strutsRequest.getActionClassName());
            }
            if (!strutsActionRule.getActionClassName().matchString(strutsRequest.getActionClassName())) {
                return false;
            }

            match.set(true);
            if (logger.isDebugEnabled()) {
                logger.debug("Matches Class Name -" + strutsRequest.getActionClassName());
            }
        }
        return true;
    }

    /**
     * Same contract as matchClassName, applied to the action name.
     */
    private boolean matchActionName(IStrutsActionPayload strutsRequest, StrutsActionMatchRule strutsActionRule, AtomicReference<Boolean> match) {
        if (strutsActionRule.getActionName() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Matching action Name ->" + strutsActionRule.getActionName().getMatchPattern() + " with" + strutsRequest.getActionName());
            }
            if (!strutsActionRule.getActionName().matchString(strutsRequest.getActionName())) {
                return false;
            }

            match.set(true);
            if (logger.isDebugEnabled()) {
                logger.debug("Matches Action Name -" + strutsRequest.getActionName());
            }
        }
        return true;
    }

    /**
     * Same contract as matchClassName, applied to the action's method name.
     */
    private boolean matchActionMethodName(IStrutsActionPayload strutsRequest, StrutsActionMatchRule strutsActionRule, AtomicReference<Boolean> match) {
        if (strutsActionRule.getMethodName() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Matching action method Name ->" + strutsActionRule.getMethodName().getMatchPattern() + " with" + strutsRequest.getMethodName());
            }
            if (!strutsActionRule.getMethodName().matchString(strutsRequest.getMethodName())) {
                return false;
            }

            match.set(true);
            if (logger.isDebugEnabled()) {
                logger.debug("Matches Action Method Name -" + strutsRequest.getMethodName());
            }
        }
        return true;
    }
}
