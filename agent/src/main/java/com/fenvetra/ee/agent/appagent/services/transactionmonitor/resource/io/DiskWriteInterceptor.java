/*
 * Ties argument-based write sizing to disk writes. The delegate's rules attach this interceptor to
 * FileOutputStream write(byte[]) and write(byte[], int, int), and each size is reported as a disk
 * write.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.resource.io;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class DiskWriteInterceptor extends AWriteInterceptor {
	
    /**
     * The ID is the ordinal of this class's entry in FastInterceptorClassRegistry.Id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.DiskWriteInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.DiskWriteInterceptor";
    private static final String DESC = "exit.disk.Write";
    
    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected IOType getIOType() {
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
