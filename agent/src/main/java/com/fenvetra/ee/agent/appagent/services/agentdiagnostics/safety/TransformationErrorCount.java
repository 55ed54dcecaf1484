/*
 * Holds an atomic error count that starts at zero and a disabled flag.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

public class TransformationErrorCount {
    private IAgentAtomicInteger counter = new AgentAtomicIntegerImpl(0);
    /**
     * Volatile so a flag set by one thread is seen by others calling isDisabled.
     */
    private volatile boolean disabled = false;
    
    public IAgentAtomicInteger getCounter() {
        return this.counter;
    }
    
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
    
    public boolean isDisabled() {
        return this.disabled;
    }
}
