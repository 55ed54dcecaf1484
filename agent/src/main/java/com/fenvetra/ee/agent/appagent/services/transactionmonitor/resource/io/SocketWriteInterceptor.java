/*
 * Marks socket writes as their own kind of I/O for the write-interception logic inherited from
 * AWriteInterceptor, and supplies the registry id, name and description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.resource.io;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class SocketWriteInterceptor extends AWriteInterceptor
{
    /**
     * The id is the position of this interceptor's entry in the registry's Id enum, so reordering
     * that enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SocketWriteInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.SocketWriteInterceptor";
    private static final String DESC = "exit.socket.Write";

    public int getInterceptorId()
    {
        return ID;
    }

    protected IOType getIOType()
    {
        return IOType.SOCKET_WRITE;
    }

    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESC;
    }
}
