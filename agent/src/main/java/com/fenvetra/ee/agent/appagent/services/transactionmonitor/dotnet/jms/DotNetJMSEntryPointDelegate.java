package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.ADotNetEntryPointDelegate;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.dotnet.jms.DotNetMessageMatchRuleParser;

/**
 * DotNet JMS Entry point delegate
 */
public class DotNetJMSEntryPointDelegate extends ADotNetEntryPointDelegate {

    /**
     * One parser instance is created per delegate and reused on every lookup.
     */
    private DotNetJMSNamingSchemeParser dotNetJMSNamingSchemeParser;

    /**
     * Constructor
     */
    public DotNetJMSEntryPointDelegate() {
        dotNetJMSNamingSchemeParser = new DotNetJMSNamingSchemeParser();
    }

    /**
     * @return The tag name of the DotNet JMS entry point configuration block
     */
    @Override
    protected String getEntryPointTagName() {
        // This tag selects the configuration block that is read for .NET messaging entry points.
        return "dotnet-jms-entry-points"; 
    }

    /**
     * @return A DotNet message match-rule parser
     */
    @Override
    protected IMatchPointRuleParser getMatchRuleParser() {
        // A new parser is created on every call, so no parse state is shared.
        return new DotNetMessageMatchRuleParser();
    }

    /**
     * @return The DotNet JMS naming scheme parser
     */
    @Override
    public INamingSchemeParser getNamingSchemeParser() {
        return dotNetJMSNamingSchemeParser;
    }

    @Override
    protected void initTransactionAcceptor() {
        // The acceptor uses the monitor that the base class fetched at construction.
        txAcceptor.set(new DotNetJMSTransactionAcceptor(transactionMonitor)); 
    }
}
