/*
 * Supplies the POCO-specific hooks that ADotNetEntryPointDelegate calls: the "poco-entry-points"
 * tag name, a match-rule parser, a naming-scheme parser and the transaction acceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.poco;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.ADotNetEntryPointDelegate;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.dotnet.poco.POCOMatchRuleParser;

public class POCOEntryPointDelegate extends ADotNetEntryPointDelegate {
    /**
     * A single parser is held for the delegate's lifetime and returned on each call, whereas
     * getMatchRuleParser builds a new parser every time.
     */
    private POCONamingSchemeParser pocoNamingSchemeParser = new POCONamingSchemeParser();

    @Override
    protected String getEntryPointTagName() {
        return "poco-entry-points";
    }

    @Override
    protected IMatchPointRuleParser getMatchRuleParser() {
        return new POCOMatchRuleParser();
    }

    @Override
    public INamingSchemeParser getNamingSchemeParser() {
        return pocoNamingSchemeParser;
    }

    @Override
    protected void initTransactionAcceptor() {
        // Binds the acceptor to the inherited transactionMonitor and stores it in the inherited
        // txAcceptor holder.
        txAcceptor.set(new POCOTransactionAcceptor(transactionMonitor));
    }
}
