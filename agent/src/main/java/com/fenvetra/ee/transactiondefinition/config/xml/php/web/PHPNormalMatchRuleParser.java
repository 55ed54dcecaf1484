package com.fenvetra.ee.transactiondefinition.config.xml.php.web;

import com.fenvetra.ee.transactiondefinition.config.xml.AGenericMatchRuleParser;

/**
 * Reads php-web-rule elements (string conditions as child elements).
 */
public class PHPNormalMatchRuleParser extends AGenericMatchRuleParser {

    public String getMatchRuleTagName() {
        // The class is called Normal, but the element it reads is php-web-rule.
        return "php-web-rule";
    }
}
