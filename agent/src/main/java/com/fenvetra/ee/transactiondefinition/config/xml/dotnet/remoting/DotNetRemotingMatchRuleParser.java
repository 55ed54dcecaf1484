package com.fenvetra.ee.transactiondefinition.config.xml.dotnet.remoting;

import com.fenvetra.ee.transactiondefinition.config.xml.AGenericMatchRuleParser;

/**
 * Reads dotnet-remoting-rule elements (string conditions as child elements).
 */
public class DotNetRemotingMatchRuleParser extends AGenericMatchRuleParser {

    public String getMatchRuleTagName() {
        // This is not binary-remoting-rule; the two remoting kinds are read from separate
        // elements.
        return "dotnet-remoting-rule";
    }
}
