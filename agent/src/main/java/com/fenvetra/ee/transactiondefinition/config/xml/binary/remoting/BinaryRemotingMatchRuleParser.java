package com.fenvetra.ee.transactiondefinition.config.xml.binary.remoting;

import com.fenvetra.ee.transactiondefinition.config.xml.AGenericMatchRuleParser;

/**
 * Reads binary-remoting-rule elements (string conditions as child elements).
 */
public class BinaryRemotingMatchRuleParser extends AGenericMatchRuleParser {

    /**
     * Same text as TagNames.BINARY_REMOTING_RULE; keep the two equal when renaming.
     */
    public String getMatchRuleTagName() {
        return "binary-remoting-rule";
    }
}
