/*
 * Supplies the WCF-specific hooks that ADotNetEntryPointDelegate calls: the "wcf-entry-points" tag
 * name, a match-rule parser, a naming-scheme parser and the transaction acceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.wcf;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.ADotNetEntryPointDelegate;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.dotnet.wcf.WCFMatchRuleParser;

public class WCFEntryPointDelegate extends ADotNetEntryPointDelegate {
    /**
     * A single parser is held for the delegate's lifetime and returned on each call, whereas
     * getMatchRuleParser builds a new parser every time.
     */
    private WCFNamingSchemeParser wcfNamingSchemeParser = new WCFNamingSchemeParser();

    @Override
    protected String getEntryPointTagName() {
        return "wcf-entry-points";
    }

    @Override
    protected IMatchPointRuleParser getMatchRuleParser() {
        return new WCFMatchRuleParser();
    }

    @Override
    public INamingSchemeParser getNamingSchemeParser() {
        return wcfNamingSchemeParser;
    }

    @Override
    protected void initTransactionAcceptor() {
        // Binds the acceptor to the inherited transactionMonitor and stores it in the inherited
        // txAcceptor holder.
        txAcceptor.set(new WCFTransactionAcceptor(transactionMonitor));
    }
}
