/*
 * Builds a WebServiceMatchRule from a rule element. parseMatchRule is the generic entry point and
 * hands the element to parse, which fills the shared fields through parseCommon and then one
 * condition per child tag.
 */
package com.fenvetra.ee.transactiondefinition.config.xml.webservices;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.webservices.WebServiceMatchRule;
import com.fenvetra.ee.transactiondefinition.config.xml.AMatchRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;

/**
 * Reads a webservice-rule element: string condition children service-name, port-name and operation-name.
 * Every condition is optional; a missing one does not restrict the match.
 */
public class WebServiceMatchRuleParser extends AMatchRuleParser implements IMatchPointRuleParser {

    public String getMatchRuleTagName() {
        return WEBSERVICE_RULE;
    }

    public IMatchPointRule parseMatchRule(Element matchRuleElement) {
        return parse(matchRuleElement);
    }

    public WebServiceMatchRule parse(Element element) {
        WebServiceMatchRule rule = new WebServiceMatchRule();
        // A null element gives a rule with no field set, not even those from parseCommon, instead
        // of an exception.
        if (element == null) {
            return rule;
        }
        parseCommon(element, rule);
        // The tag names differ from the setters: service-name sets the web service name, and
        // port-name sets the port.
        rule.setWebServiceName(stringMatch(element, "service-name"));
        rule.setWebServicePort(stringMatch(element, "port-name"));
        rule.setOperationName(stringMatch(element, "operation-name"));
        return rule;
    }
}
