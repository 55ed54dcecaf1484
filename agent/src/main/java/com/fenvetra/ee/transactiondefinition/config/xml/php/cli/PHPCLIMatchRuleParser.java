package com.fenvetra.ee.transactiondefinition.config.xml.php.cli;

import com.fenvetra.ee.transactiondefinition.config.xml.AGenericMatchRuleParser;

/**
 * Reads php-cli-rule elements (string conditions as child elements).
 */
public class PHPCLIMatchRuleParser extends AGenericMatchRuleParser {

    /**
     * Created eagerly when the class initialises, so getInstance needs no locking and returns this
     * object every time.
     */
    private static final PHPCLIMatchRuleParser INSTANCE = new PHPCLIMatchRuleParser();

    /** Parsers hold no state, so one instance serves every caller. */
    public static PHPCLIMatchRuleParser getInstance() {
        return INSTANCE;
    }

    public String getMatchRuleTagName() {
        return "php-cli-rule";
    }
}
