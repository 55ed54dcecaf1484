/*
 * A web service transaction acceptor for ASP.NET web services that differs from its base only in
 * the entry point type text and the business transaction type it reports.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceTransactionAcceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

public class ASPDotNetWebServiceTransactionAcceptor extends WebServiceTransactionAcceptor {
    public ASPDotNetWebServiceTransactionAcceptor(ITransactionMonitor aTransactionMonitor) {
        super(aTransactionMonitor);
    }

    /**
     * Returns the same text as the name of the enum constant returned by
     * getBusinessTransactionType.
     */
    protected String getTransactionEntryPointType() {
        return "ASP_DOTNET_WEB_SERVICE";
    }


    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.ASP_DOTNET_WEB_SERVICE;
    }

}
