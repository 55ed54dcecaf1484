package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.asp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

/**
 * ASP Transaction Acceptor
 */
public class ASPDotNetTransactionAcceptor extends ServletTransactionAcceptor {
    
    /**
     * The null second argument leaves that part of the servlet acceptor unset for ASP.NET.
     */
    public ASPDotNetTransactionAcceptor(ITransactionMonitor transactionMonitor) {
        super(transactionMonitor, null);
    }

    /**
     * Helper method to supply the transaction entry point for transaction gathering registration
     * @return The entrypoint for related transactions
     */
    @Override
    protected String getTransactionEntryPointType() {
        // This must equal the key that ASPDotNetEntryPointDelegate uses to look up its delegate,
        // "ASP_DOTNET".
        return "ASP_DOTNET";
    }

    /**
     * Helper to supply the trype of business transaction corresponding to ASP .Net applications
     * @return The transaction type that corresponds to this entry point
     */
    @Override  
    protected BusinessTransactionType getBusinessTransactionType(){
        // Reporting uses the ASP_DOTNET type even though the matching logic is inherited from
        // servlets.
        return BusinessTransactionType.ASP_DOTNET;
    }
    
}
