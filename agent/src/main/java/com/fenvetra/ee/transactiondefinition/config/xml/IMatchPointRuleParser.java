package com.fenvetra.ee.transactiondefinition.config.xml;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

/**
 * Reads the match rule of one entry point type from its XML element.
 */
public interface IMatchPointRuleParser {

    /** Name of the element a transaction or exclude holds its rule in. */
    String getMatchRuleTagName();

    /**
     * @throws IllegalArgumentException when the element does not describe a valid rule
     */
    IMatchPointRule parseMatchRule(Element matchRuleElement);
}
