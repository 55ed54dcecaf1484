package com.fenvetra.ee.transactiondefinition.config.xml.php.drupal;

import com.fenvetra.ee.transactiondefinition.config.xml.AGenericMatchRuleParser;

/**
 * Reads php-drupal-rule elements (string conditions as child elements).
 */
public class PHPDrupalMatchRuleParser extends AGenericMatchRuleParser {

    /**
     * Built once during class initialisation; every getInstance call returns this same object.
     */
    private static final PHPDrupalMatchRuleParser INSTANCE = new PHPDrupalMatchRuleParser();

    /** Parsers hold no state, so one instance serves every caller. */
    public static PHPDrupalMatchRuleParser getInstance() {
        return INSTANCE;
    }

    public String getMatchRuleTagName() {
        return "php-drupal-rule";
    }
}
