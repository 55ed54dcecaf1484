package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Told when the agent is switched off and on again while the application runs, so it can drop
 * and rebuild what it collects.
 */
public interface IDataLifecycleListener
{
    void hotDisable();

    /**
     * Called when the agent is switched back on after hotDisable.
     */
    void hotEnable();
}
