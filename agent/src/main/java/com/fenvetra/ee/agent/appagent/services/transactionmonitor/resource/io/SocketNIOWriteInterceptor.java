package com.fenvetra.ee.agent.appagent.services.transactionmonitor.resource.io;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Ties channel-result counting to network writes. The delegate's rules attach this interceptor to
 * SocketChannelImpl write(ByteBuffer) and write0(ByteBuffer[]), and each positive return value is
 * reported as a network write.
 */
public class SocketNIOWriteInterceptor extends ANIOInterceptor {


    /**
     * The ID is the ordinal of this class's entry in FastInterceptorClassRegistry.Id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SocketNIOWriteInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.SocketNIOWriteInterceptor";
    private static final String DESC = "data.SocketNIOWrite";

    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected IOType getType() {
        return IOType.SOCKET_WRITE;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

}
