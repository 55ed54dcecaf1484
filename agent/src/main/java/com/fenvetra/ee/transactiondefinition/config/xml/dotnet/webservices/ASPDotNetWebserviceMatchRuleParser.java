package com.fenvetra.ee.transactiondefinition.config.xml.dotnet.webservices;

import com.fenvetra.ee.transactiondefinition.config.xml.AGenericMatchRuleParser;

/**
 * Reads asp-dotnet-webservice-rule elements (string conditions as child elements).
 */
public class ASPDotNetWebserviceMatchRuleParser extends AGenericMatchRuleParser {

    public String getMatchRuleTagName() {
        // Distinct from asp-dotnet-rule and webservice-rule; each of those elements is read by its
        // own parser.
        return "asp-dotnet-webservice-rule";
    }
}
