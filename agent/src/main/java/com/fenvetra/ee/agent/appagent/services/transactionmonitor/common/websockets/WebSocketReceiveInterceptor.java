/*
 * Handles WebSocket message receipt as a POJO-style entry point. When the WebSocket feature is
 * enabled, the begin call is passed to the APOJOEntryPointInterceptor base class, and this class
 * supplies it with its own transaction acceptor through getTransactionAcceptor. That acceptor is a
 * WebSocketTransactionAcceptor, built once per interceptor instance. It names the transaction from
 * the endpoint path that the open hook stored in WebSocketSessions.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;

public class WebSocketReceiveInterceptor extends APOJOEntryPointInterceptor
{
    private static final int ID = FastInterceptorClassRegistry.Id.WebSocketReceiveInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.tm.WebSocketReceiveInterceptor";
    private static final String DESC = "entry.websocket.Receive";

    private final ITransactionAcceptor txAcceptor;

    public WebSocketReceiveInterceptor()
    {
        // The acceptor is built in the constructor, so TransactionMonitoringService must already
        // hold a transaction monitor when this interceptor is instantiated.
        txAcceptor = new WebSocketTransactionAcceptor(TransactionMonitoringService.getTransactionMonitor());
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESC;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        // Quick exit if not enabled
        if (!WebSocketConfiguration.isEnabled())
        {
            // Returning null here means the base-class begin logic never runs for this call.
            return null;
        }

        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected ITransactionAcceptor getTransactionAcceptor()
    {
        return txAcceptor;
    }

}
