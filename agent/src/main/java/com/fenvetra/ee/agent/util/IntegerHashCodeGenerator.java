package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;

/**
 * A class for generating increasing int hash codes from a counter
 */
public class IntegerHashCodeGenerator {

    private AgentAtomicIntegerImpl hashCodeCounter;

    public IntegerHashCodeGenerator() {
        hashCodeCounter = new AgentAtomicIntegerImpl(0);
    }

    public IntegerHashCodeGenerator(int startingInt) {
        hashCodeCounter = new AgentAtomicIntegerImpl(startingInt);
    }

    /**
     * The first value is the starting int plus one.
     */
    public int getNextHashCode() {
        return hashCodeCounter.incrementAndGet();
    }
}
