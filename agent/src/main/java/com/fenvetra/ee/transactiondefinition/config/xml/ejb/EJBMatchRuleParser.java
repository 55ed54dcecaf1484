/*
 * Builds an EJBMatchRule from an ejb-rule element. parseCommon fills the shared enabled, priority
 * and display-name fields, the type attribute picks the bean kind through EnumValueLookup, and
 * each named child is read as a string match.
 */
package com.fenvetra.ee.transactiondefinition.config.xml.ejb;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.EnumValueLookup;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb.EJBMatchRule;
import com.fenvetra.ee.transactiondefinition.config.xml.AMatchRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;

/**
 * Reads an ejb-rule element: ejb-type attribute (session, messagedriven, entity) and the string condition children ejb-name, class-name, extends-from-class, business-interface and match-method (repeatable).
 * Every condition is optional; a missing one does not restrict the match.
 */
public class EJBMatchRuleParser extends AMatchRuleParser implements IMatchPointRuleParser {

    public String getMatchRuleTagName() {
        return EJB_RULE;
    }

    public IMatchPointRule parseMatchRule(Element matchRuleElement) {
        return parse(matchRuleElement);
    }

    /**
     * A null element gives a fresh rule with nothing read, so callers get an object rather than
     * null.
     */
    public EJBMatchRule parse(Element element) {
        EJBMatchRule rule = new EJBMatchRule();
        if (element == null) {
            return rule;
        }
        parseCommon(element, rule);
        // Read from the attribute named by TYPE, that is "type"; a blank or absent value leaves
        // the EJB type unset.
        String ejbType = element.getAttribute(TYPE);
        if (!isBlank(ejbType)) {
            rule.setEjbType(EnumValueLookup.lookup(com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb.EJBType.class, ejbType));
        }
        rule.setEjbName(stringMatch(element, "ejb-name"));
        rule.setClassName(stringMatch(element, "class-name"));
        rule.setExtendsFromClass(stringMatch(element, "extends-from-class"));
        rule.setBusinessIntf(stringMatch(element, "business-interface"));
        // Only match-method may repeat: two such children give a two-element array in document
        // order, and none gives null.
        rule.setMethodMatchData(stringMatches(element, "match-method"));
        return rule;
    }
}
