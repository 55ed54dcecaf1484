/*
 * An AtomicLong that also meets the agent's atomic-long interface and adds an atomic subtract
 * built on addAndGet.
 */
package com.fenvetra.ee.util.javaspecific.atomic;

import com.fenvetra.ee.util.spi.IAgentAtomicLong;

import java.util.concurrent.atomic.AtomicLong;

public class AgentAtomicLongImpl extends AtomicLong implements IAgentAtomicLong
{
    public AgentAtomicLongImpl() {
    }

    public AgentAtomicLongImpl(long initialValue) {
        super(initialValue);
    }

    public long decrementValueAndGet(long decrementValue) {
        // ~x + 1 is the two's-complement negation of x, so for 5 it gives -6 + 1 = -5 and the add
        // subtracts 5.
        return addAndGet(~(decrementValue) + 1);
    }

}
