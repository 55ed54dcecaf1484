/*
 * Supplies the transaction begin and end behaviour that SpringIntegrationReceiveEntryInterceptor
 * drives by calling this object's hooks directly. It plugs into the POJO entry-point base class
 * only through overrides: the root node definition, a SpringIntegrationTransactionAcceptor bound
 * to the monitor, and the Spring Integration entry detection flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;

/**
 * A loop() entry point interceptor.
 */
public class SpringIntegrationReceiveLoopEntryInterceptor extends APOJOEntryPointInterceptor
{
    private static final String NAME = "com.fenvetra.SpringIntegrationReceiveLoopEntryInterceptor";
    private static final String DESC = "entry.spring.ReceiveLoopEntryInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.SpringIntegrationReceiveLoopEntryInterceptor.ordinal();
    
    private final ITransactionMonitor txMonitor;
    private final ITransactionAcceptor txAcceptor; 
    
    /**
     * Takes no arguments, so the monitor comes from the static service rather than injection; the
     * acceptor is built from that same monitor.
     */
    public SpringIntegrationReceiveLoopEntryInterceptor()
    {
        this.txMonitor = TransactionMonitoringService.getTransactionMonitor();
        this.txAcceptor = new SpringIntegrationTransactionAcceptor(this.txMonitor);
    }

    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESC;
    }

    @Override
    protected RootNode getRootNodeDefinition()
    {
        return RootNode.ROOT_NODE;
    }

    @Override
    protected ITransactionAcceptor getTransactionAcceptor()
    {
        return txAcceptor;
    }

    @Override
    protected boolean isTransactionDetectionEnabled()
    {
        // Uses the same flag as the message handler interceptor, so one setting turns detection on
        // or off for both.
        return this.txMonitor.isSpringIntegrationEntryPointDetectionEnabled();
    }
}
