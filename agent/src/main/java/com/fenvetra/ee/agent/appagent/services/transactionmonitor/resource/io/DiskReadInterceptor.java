/*
 * Ties the int result of stream reads to disk reads. The delegate's rules attach this interceptor
 * to FileInputStream read(byte[]) and read(byte[], int, int), and positive results are reported as
 * disk reads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.resource.io;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class DiskReadInterceptor extends AReadInterceptor {
	
    /**
     * The ID is the ordinal of this class's entry in FastInterceptorClassRegistry.Id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.DiskReadInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.DiskReadInterceptor";
    private static final String DESC = "exit.disk.Read";
    
    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected IOType getIOType() {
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
