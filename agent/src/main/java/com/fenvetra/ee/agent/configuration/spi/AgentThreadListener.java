package com.fenvetra.ee.agent.configuration.spi;

/**
 * Told about every thread the agent's scheduler pools create, and about their shutdown.
 */
public interface AgentThreadListener
{
    /**
     * Called from the thread factory before the new thread is started.
     */
    public void registerThread(Thread t);

    public void onShutdown();
}
