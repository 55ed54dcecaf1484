package com.fenvetra.ee.transactiondefinition.config.xml.dotnet.wcf;

import com.fenvetra.ee.transactiondefinition.config.xml.AGenericMatchRuleParser;

/**
 * Reads wcf-rule elements (string conditions as child elements).
 */
public class WCFMatchRuleParser extends AGenericMatchRuleParser {

    public String getMatchRuleTagName() {
        // The element name is all this parser adds to its base.
        return "wcf-rule";
    }
}
