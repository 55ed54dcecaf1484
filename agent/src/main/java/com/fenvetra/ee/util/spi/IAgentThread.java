package com.fenvetra.ee.util.spi;

/**
 * A thread made by the agent.
 */
public interface IAgentThread
{
    /**
     * run executes the body in the calling thread; start runs it in a new thread.
     */
    public void run();

    public void start();

    public void join() throws InterruptedException;

    public void setDaemon(boolean on);
}
