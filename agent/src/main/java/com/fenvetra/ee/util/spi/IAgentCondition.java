package com.fenvetra.ee.util.spi;

/**
 * A condition of an IAgentLock; await and signal need the lock held.
 */
public interface IAgentCondition
{
    public void await() throws InterruptedException;

    /**
     * Waits at most the given time; false when the time ran out.
     */
    public boolean await(long time, AgentTimeUnit unit) throws InterruptedException;

    /**
     * signal wakes one waiting thread and signalAll wakes every waiter.
     */
    public void signal();

    public void signalAll();
}
