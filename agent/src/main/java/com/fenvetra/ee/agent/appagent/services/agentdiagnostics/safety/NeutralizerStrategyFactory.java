package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;

/**
 * Factory which determines which strategy to use to perform the 'neutralization-job' (see {@link NeutralizerStrategy}).
 * Currently, that choice depends on whether the JVM supports re-transform, which determines whether 
 * {@link ReTransformNeutralizerStrategy} may be used--otherwise the less-efficient {@link BreakNeutralizerStrategy}
 * will be chosen. 
 */
class NeutralizerStrategyFactory {
    private static NeutralizerStrategy instance;

    /**
     * Checks whether the JVM supports re-transform and returns the appropriate instance.
     */
    static NeutralizerStrategy getStrategy() {
        // Double-checked creation: the outer test skips the lock once built, the inner one stops
        // two threads racing past it from making two strategies.
        if (instance == null) {
            synchronized (NeutralizerStrategyFactory.class) {
                if (instance == null) {
                    // Read once at first creation; later changes to the re-transform flag have no
                    // effect until reset clears the cached instance.
                    if (!NeutralizerStrategyFactory.isReTransformSupported()) {
                        instance = new BreakNeutralizerStrategy();
                    }
                    else {
                        instance = new ReTransformNeutralizerStrategy();
                    }
                }
            }
        }

        return instance;
    }

    protected static boolean isReTransformSupported() {
        return AgentEntryPoint.reTransformSupported;
    }

    /**
     * Writes without the lock, so a thread still inside getStrategy may hand back the old instance
     * after the reset.
     */
    static void reset() {
        instance = null;
    }
}
