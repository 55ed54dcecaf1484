/*
 * Labels matched WCF calls as WCF transactions while inheriting all processing from
 * WebServiceTransactionAcceptor. This differs from the POCO and Remoting acceptors, which build on
 * the POJO acceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.wcf;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceTransactionAcceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

public class WCFTransactionAcceptor extends WebServiceTransactionAcceptor {


    public WCFTransactionAcceptor(ITransactionMonitor transactionMonitor) {
        super(transactionMonitor);
    }

    @Override
    protected String getTransactionEntryPointType() {
        // Entry-point type string, paired with the WCF enum value returned below.
        return "WCF";
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.WCF;
    }
}
