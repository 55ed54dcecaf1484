package com.fenvetra.ee.agent.appagent.services.transactionmonitor.resource.io;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Ties the int result of stream reads to network reads. The delegate's rules attach this
 * interceptor to SocketInputStream read(byte[], int, int), and each positive result is reported as
 * a network read.
 */
public class SocketReadInterceptor extends AReadInterceptor {
	
    /**
     * The ID is the ordinal of this class's entry in FastInterceptorClassRegistry.Id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SocketReadInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.SocketReadInterceptor";
    private static final String DESC = "data.SocketRead";
    
    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected IOType getIOType() {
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
