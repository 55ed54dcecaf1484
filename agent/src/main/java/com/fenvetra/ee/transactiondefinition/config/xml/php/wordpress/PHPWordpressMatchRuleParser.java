package com.fenvetra.ee.transactiondefinition.config.xml.php.wordpress;

import com.fenvetra.ee.transactiondefinition.config.xml.AGenericMatchRuleParser;

/**
 * Reads php-wordpress-rule elements (string conditions as child elements).
 */
public class PHPWordpressMatchRuleParser extends AGenericMatchRuleParser {

    /**
     * A static final field, set once by the JVM before any getInstance call can return it.
     */
    private static final PHPWordpressMatchRuleParser INSTANCE = new PHPWordpressMatchRuleParser();

    /** Parsers hold no state, so one instance serves every caller. */
    public static PHPWordpressMatchRuleParser getInstance() {
        return INSTANCE;
    }

    public String getMatchRuleTagName() {
        return "php-wordpress-rule";
    }
}
