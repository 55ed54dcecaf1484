/*
 * Ties channel-result counting to disk reads. The delegate's rules attach this interceptor to
 * FileChannelImpl read(ByteBuffer) and read0(ByteBuffer[]), and each positive result is reported
 * as a disk read.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.resource.io;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class DiskNIOReadInterceptor extends ANIOInterceptor {
   
    /**
     * The ID is the ordinal of this class's entry in FastInterceptorClassRegistry.Id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.DiskNIOReadInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.DiskNIOReadInterceptor";
    private static final String DESC = "data.DiskNIORead";
    
    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected IOType getType() {
    	return IOType.DISK_READ;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }
    
}
