package com.fenvetra.ee.agent.appagent.services.transactionmonitor.resource.io;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Ties channel-result counting to network reads. The delegate's rules attach this interceptor to
 * SocketChannelImpl read(ByteBuffer) and read0(ByteBuffer[]), and each positive return value is
 * reported as a network read.
 */
public class SocketNIOReadInterceptor extends ANIOInterceptor {
   
    /**
     * The ID is the ordinal of this class's entry in FastInterceptorClassRegistry.Id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SocketNIOReadInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.SocketNIOReadInterceptor";
    private static final String DESC = "data.SocketNIORead";
    
    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected IOType getType() {
    	return IOType.SOCKET_READ;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }
    
}
