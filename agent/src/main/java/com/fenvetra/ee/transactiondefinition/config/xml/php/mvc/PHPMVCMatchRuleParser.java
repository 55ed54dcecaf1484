package com.fenvetra.ee.transactiondefinition.config.xml.php.mvc;

import com.fenvetra.ee.transactiondefinition.config.xml.AGenericMatchRuleParser;

/**
 * Reads php-mvc-rule elements (string conditions as child elements).
 */
public class PHPMVCMatchRuleParser extends AGenericMatchRuleParser {

    /**
     * Class initialisation makes this instance visible to all threads, so getInstance needs no
     * synchronisation.
     */
    private static final PHPMVCMatchRuleParser INSTANCE = new PHPMVCMatchRuleParser();

    /** Parsers hold no state, so one instance serves every caller. */
    public static PHPMVCMatchRuleParser getInstance() {
        return INSTANCE;
    }

    public String getMatchRuleTagName() {
        return "php-mvc-rule";
    }
}
