/*
 * Ties channel-result counting to disk writes. The delegate's rules attach this interceptor to
 * FileChannelImpl write(ByteBuffer) and write0(ByteBuffer[]), and each positive return value is
 * reported as a disk write.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.resource.io;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class DiskNIOWriteInterceptor extends ANIOInterceptor {
   
    /**
     * The ID is the ordinal of this class's entry in FastInterceptorClassRegistry.Id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.DiskNIOWriteInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.DiskNIOWriteInterceptor";
    private static final String DESC = "data.DiskNIOWrite";
    
    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected IOType getType() {
        return IOType.DISK_WRITE;
    }
    
    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }
    
}
