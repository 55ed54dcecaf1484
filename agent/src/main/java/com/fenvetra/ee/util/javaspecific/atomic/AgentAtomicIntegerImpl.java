/*
 * An AtomicInteger under the agent's IAgentAtomicInteger type, with one subtract-and-get helper
 * added.
 */
package com.fenvetra.ee.util.javaspecific.atomic;

import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.concurrent.atomic.AtomicInteger;

public class AgentAtomicIntegerImpl extends AtomicInteger implements IAgentAtomicInteger
{
    private static final long serialVersionUID = 1L;

    public AgentAtomicIntegerImpl()
    {
    }

    public AgentAtomicIntegerImpl(int initialValue)
    {
        super(initialValue);
    }

    /**
     * Subtracts decrementValue and returns the new value.
     */
    public int decrementValueAndGet(int decrementValue)
    {
        // Negates, then calls addAndGet: 10 with decrementValue 3 gives 7, and results wrap on
        // overflow as int arithmetic does.
        return addAndGet(-decrementValue);
    }
}
