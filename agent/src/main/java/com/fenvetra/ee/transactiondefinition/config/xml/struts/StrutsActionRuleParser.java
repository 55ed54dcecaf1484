/*
 * Builds a StrutsActionMatchRule from a rule element. parseMatchRule is the generic entry point
 * and hands the element to parse, which fills the shared fields through parseCommon and then one
 * condition per child tag.
 */
package com.fenvetra.ee.transactiondefinition.config.xml.struts;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.struts.StrutsActionMatchRule;
import com.fenvetra.ee.transactiondefinition.config.xml.AMatchRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;

/**
 * Reads a struts-action-rule element: string condition children action-class-name, action-name and method-name.
 * Every condition is optional; a missing one does not restrict the match.
 */
public class StrutsActionRuleParser extends AMatchRuleParser implements IMatchPointRuleParser {

    public String getMatchRuleTagName() {
        return STRUTS_ACTION_RULE;
    }

    public IMatchPointRule parseMatchRule(Element matchRuleElement) {
        return parse(matchRuleElement);
    }

    public StrutsActionMatchRule parse(Element element) {
        StrutsActionMatchRule rule = new StrutsActionMatchRule();
        // A null element gives a rule with no field set, not even those from parseCommon, instead
        // of an exception.
        if (element == null) {
            return rule;
        }
        parseCommon(element, rule);
        // parseCommon has already run, and each setter takes whatever stringMatch returns for its
        // tag.
        rule.setActionClassName(stringMatch(element, "action-class-name"));
        rule.setActionName(stringMatch(element, "action-name"));
        rule.setMethodName(stringMatch(element, "method-name"));
        return rule;
    }
}
