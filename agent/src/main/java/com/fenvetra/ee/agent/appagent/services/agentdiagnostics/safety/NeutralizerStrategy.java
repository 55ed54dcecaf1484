package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;

/**
 * Defines the strategy for performing transformation-neutralization. See 
 * {@link com.fenvetra.ee.agent.appagent.services.bciengine.AgentErrorProcessor} to understand how this works and what
 * is meant by "transformation-neutralization"
 */
public interface NeutralizerStrategy extends IBTDataLifecycleListener {
    /**
     * Handles an error originating from the specified class and method (via a method-call instrumentation with the 
     * specified {@code transformationId}).
     */
    public void blacklistInstrumentationPoint(String className, String methodName, int transformationId);
    /**
     * Reverts the neutralization of all neutralized instrumentation points.
     */
    public void revertAllInstrumentationNeutralization();
    /**
     * Has no documented contract here, and the re-transform strategy leaves it empty, so callers
     * cannot rely on it clearing neutralized points; use revertAllInstrumentationNeutralization
     * for that.
     */
    public void reset();
}
