/*
 * Adapts the inherited JMS acceptor to the .Net JMS entry point by overriding the two hooks that
 * name its entry point type and its business transaction type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSTransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

/**
 * JMS Transaction Acceptor
 */
public class DotNetJMSTransactionAcceptor extends JMSTransactionAcceptor {
    
    /**
     * DotNetJMSEntryPointDelegate.initTransactionAcceptor builds this acceptor with the delegate's
     * shared transaction monitor; the superclass gets null as its second argument.
     */
    public DotNetJMSTransactionAcceptor(ITransactionMonitor transactionMonitor) {
        super(transactionMonitor, null);
    }

    @Override
    protected String getTransactionEntryPointType() {
        return "DOTNET_JMS";
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.DOTNET_JMS;
    }
    
}
