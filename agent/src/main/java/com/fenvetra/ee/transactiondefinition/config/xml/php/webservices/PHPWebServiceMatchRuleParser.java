package com.fenvetra.ee.transactiondefinition.config.xml.php.webservices;

import com.fenvetra.ee.transactiondefinition.config.xml.AGenericMatchRuleParser;

/**
 * Reads php-webservice-rule elements (string conditions as child elements).
 */
public class PHPWebServiceMatchRuleParser extends AGenericMatchRuleParser {

    public String getMatchRuleTagName() {
        // Separate from webservice-rule and asp-dotnet-webservice-rule; matched against the XML
        // case-sensitively.
        return "php-webservice-rule";
    }
}
