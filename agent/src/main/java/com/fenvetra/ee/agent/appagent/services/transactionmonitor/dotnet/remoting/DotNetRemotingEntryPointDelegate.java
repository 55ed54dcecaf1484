/*
 * Supplies the .NET Remoting hooks that ADotNetEntryPointDelegate calls: the
 * "dotnet-remoting-entry-points" tag name, a match-rule parser, a naming-scheme parser and the
 * transaction acceptor. Unlike the POCO and WCF delegates, it also overrides the
 * detection-disabled check.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.remoting;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.ADotNetEntryPointDelegate;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.dotnet.remoting.DotNetRemotingMatchRuleParser;

public class DotNetRemotingEntryPointDelegate extends ADotNetEntryPointDelegate
{
    /**
     * A single parser is kept for this delegate and handed out on every call.
     */
    private DotNetRemotingNamingSchemeParser dotNetRemotingNamingSchemeParser = new DotNetRemotingNamingSchemeParser();

    @Override
    public boolean isTransactionDetectionDisabled()
    {
        // Detection is always reported as enabled for Remoting, whatever the inherited check would
        // decide.
        return false;
    }

    @Override
    protected String getEntryPointTagName()
    {
        return "dotnet-remoting-entry-points";
    }

    @Override
    protected IMatchPointRuleParser getMatchRuleParser()
    {
        // A new parser is built on each call, unlike the shared naming-scheme parser.
        return new DotNetRemotingMatchRuleParser();
    }

    @Override
    public INamingSchemeParser getNamingSchemeParser()
    {
        return dotNetRemotingNamingSchemeParser;
    }

    @Override
    protected void initTransactionAcceptor()
    {
        // The acceptor uses the inherited transactionMonitor and is stored in the inherited
        // txAcceptor holder.
        txAcceptor.set(new DotNetRemotingTransactionAcceptor(transactionMonitor));
    }
}
