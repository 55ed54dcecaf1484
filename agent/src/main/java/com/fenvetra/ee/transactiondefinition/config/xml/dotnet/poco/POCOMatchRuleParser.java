package com.fenvetra.ee.transactiondefinition.config.xml.dotnet.poco;

import com.fenvetra.ee.transactiondefinition.config.xml.AGenericMatchRuleParser;

/**
 * Reads poco-rule elements (string conditions as child elements).
 */
public class POCOMatchRuleParser extends AGenericMatchRuleParser {

    public String getMatchRuleTagName() {
        // Matched against the XML case-sensitively, as all element names are.
        return "poco-rule";
    }
}
