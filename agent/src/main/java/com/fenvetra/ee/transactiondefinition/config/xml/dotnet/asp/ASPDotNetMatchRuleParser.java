package com.fenvetra.ee.transactiondefinition.config.xml.dotnet.asp;

import com.fenvetra.ee.transactiondefinition.config.xml.AGenericMatchRuleParser;

/**
 * Reads asp-dotnet-rule elements (string conditions as child elements).
 */
public class ASPDotNetMatchRuleParser extends AGenericMatchRuleParser {

    public String getMatchRuleTagName() {
        // Must equal the element name used in the definition XML, case included.
        return "asp-dotnet-rule";
    }
}
