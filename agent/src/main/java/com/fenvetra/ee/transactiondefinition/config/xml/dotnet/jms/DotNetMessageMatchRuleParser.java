package com.fenvetra.ee.transactiondefinition.config.xml.dotnet.jms;

import com.fenvetra.ee.transactiondefinition.config.xml.AGenericMatchRuleParser;

/**
 * Reads dotnet-message-rule elements (string conditions as child elements).
 */
public class DotNetMessageMatchRuleParser extends AGenericMatchRuleParser {

    public String getMatchRuleTagName() {
        // This name has no constant in TagNames; the literal is the element name.
        return "dotnet-message-rule";
    }
}
