/*
 * Builds a SpringBeanMatchRule from a rule element. parseMatchRule is the generic entry point and
 * hands the element to parse. parse first fills the fields shared by every rule type through
 * parseCommon, then sets one condition per child tag.
 */
package com.fenvetra.ee.transactiondefinition.config.xml.spring.beans;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.spring.beans.SpringBeanMatchRule;
import com.fenvetra.ee.transactiondefinition.config.xml.AMatchRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;

/**
 * Reads a spring-bean-rule element: string condition children bean-id, class-name, extends-from-class, business-interface and match-method (repeatable).
 * Every condition is optional; a missing one does not restrict the match.
 */
public class SpringBeanMatchRuleParser extends AMatchRuleParser implements IMatchPointRuleParser {

    public String getMatchRuleTagName() {
        return SPRING_BEAN_RULE;
    }

    public IMatchPointRule parseMatchRule(Element matchRuleElement) {
        return parse(matchRuleElement);
    }

    public SpringBeanMatchRule parse(Element element) {
        SpringBeanMatchRule rule = new SpringBeanMatchRule();
        // A null element gives a rule with no field set, not even those from parseCommon, instead
        // of an exception.
        if (element == null) {
            return rule;
        }
        parseCommon(element, rule);
        rule.setBeanID(stringMatch(element, "bean-id"));
        rule.setClassName(stringMatch(element, "class-name"));
        rule.setExtendsFromClass(stringMatch(element, "extends-from-class"));
        rule.setBusinessIntf(stringMatch(element, "business-interface"));
        // match-method goes through stringMatches, the list form, since that child may repeat.
        rule.setMethodMatchData(stringMatches(element, "match-method"));
        return rule;
    }
}
