/*
 * Passes each wait and signal through to a java.util.concurrent Condition, turning the agent's
 * AgentTimeUnit into a TimeUnit for timed waits.
 */
package com.fenvetra.ee.util.javaspecific.locks;

import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentCondition;

import java.util.concurrent.locks.Condition;

/**
 * IAgentCondition over a java.util.concurrent Condition.
 */
public class AgentConditionImpl implements IAgentCondition
{
    private final Condition condition;

    public AgentConditionImpl(Condition condition)
    {
        this.condition = condition;
    }

    /**
     * Callers should hold the lock the condition came from; ReentrantLock conditions throw
     * IllegalMonitorStateException otherwise.
     */
    public void await() throws InterruptedException
    {
        condition.await();
    }

    public boolean await(long time, AgentTimeUnit unit) throws InterruptedException
    {
        // Returns false when the time ran out before a signal.
        return condition.await(time, unit.toTimeUnit());
    }

    public void signal()
    {
        condition.signal();
    }

    public void signalAll()
    {
        condition.signalAll();
    }
}
