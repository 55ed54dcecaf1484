/*
 * Supplies the ASP.NET web service specifics to the shared .NET entry point delegate. These are
 * the configuration tag name, a match rule parser, a naming scheme parser and the transaction
 * acceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.ADotNetEntryPointDelegate;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.dotnet.webservices.ASPDotNetWebserviceMatchRuleParser;

public class ASPDotNetWebServiceEntryPointDelegate extends ADotNetEntryPointDelegate {
    /**
     * One parser instance is created per delegate and returned on every getNamingSchemeParser
     * call, whereas getMatchRuleParser builds a new parser on each call.
     */
    private ASPDotNetWebServiceNamingSchemeParser aspDotNetWebServiceNamingSchemeParser = new ASPDotNetWebServiceNamingSchemeParser();

    protected String getEntryPointTagName() {
        return "asp-dotnet-web-service-entry-points";
    }

    protected IMatchPointRuleParser getMatchRuleParser() {
        return new ASPDotNetWebserviceMatchRuleParser();
    }

    public INamingSchemeParser getNamingSchemeParser() {
        return aspDotNetWebServiceNamingSchemeParser;
    }

    protected void initTransactionAcceptor() {
        // The acceptor is built with the inherited transactionMonitor as it is when this method
        // runs.
        txAcceptor.set(new ASPDotNetWebServiceTransactionAcceptor(transactionMonitor));
    }



}
