package com.fenvetra.ee.agent.appagent.services.logmonitoring.spi;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.spi.IThreadDumpOperationInfo;

/**
 * The numbered comments below give the order of use: dumps are taken or sampled first, then
 * collected with finish; hotEnable and hotDisable toggle dumping at runtime.
 */
public interface IThreadMXBeanHandler {

    /** 1. takeThreadDump : Generate thread dump information.
     */
    public void takeThreadDump();
    
    /** 2. startAsyncThreadDumpProcessor : Generate thread dump information asynchronously at the given sampling frequency.
     */
    public void startAsyncThreadDumpProcessor(IThreadDumpOperationInfo iThreadDumpOperationInfo, int sampleFrequencyInMillis);
    
    /** 3. finish : Returns the collected thread dump information.
     */
    public String[] finish();
    
    /** 4. Hot Enables if the ThreadMXBean thread dump is disabled.
     */
    public void hotEnable();

    /** 5. Disables if the ThreadMXBean thread dump is enabled.
     */
    public void hotDisable();

}
