/*
 * Thin front over a NeutralizerStrategy taken from NeutralizerStrategyFactory; blacklist and
 * revert calls go to whichever strategy is currently held. On hot disable, it notifies the current
 * strategy and resets the factory. resetNeutralizerStrategy fetches a strategy again, while
 * setNeutralizerStrategy replaces it directly.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;

/**
 * Neutralizer can be used to neutralize instrumentation at an instrumentation point.
 */
public class Neutralizer implements IBTDataLifecycleListener {
    private NeutralizerStrategy neutralizerStrategy;

    Neutralizer() {
        neutralizerStrategy = NeutralizerStrategyFactory.getStrategy();
    }

    /**
     * Protects the instrumentation point from any future interceptor execution.
     */
    public void blacklistInstrumentationPoint(String className, String methodName, int transformationId) {
        neutralizerStrategy.blacklistInstrumentationPoint(className, methodName, transformationId);
    }
    
    public void revertAllInstrumentationNeutralization() {
        neutralizerStrategy.revertAllInstrumentationNeutralization();
    }

    @Override
    public void onTransactionMonitorHotDisable() {
        if (neutralizerStrategy != null) {
            neutralizerStrategy.onTransactionMonitorHotDisable();
        }
        // The factory is reset even when no strategy is held. The held strategy itself stays in
        // place until resetNeutralizerStrategy or setNeutralizerStrategy is called.
        NeutralizerStrategyFactory.reset();
    }

    @Override
    public void onTransactionMonitorHotEnable() {
        //Do nothing

    }

    public void setNeutralizerStrategy(NeutralizerStrategy neutralizerStrategy) {
        this.neutralizerStrategy = neutralizerStrategy;
    }

    public void resetNeutralizerStrategy() {
        neutralizerStrategy = NeutralizerStrategyFactory.getStrategy();
    }

}
