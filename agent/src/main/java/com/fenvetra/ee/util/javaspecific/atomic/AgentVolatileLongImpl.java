/*
 * Holds a long in a volatile field, so each read and write is seen across threads; the ++ and --
 * methods are separate read and write steps and are not atomic when called concurrently.
 */
package com.fenvetra.ee.util.javaspecific.atomic;

import com.fenvetra.ee.util.spi.IAgentVolatileLong;

/**
 * A wrapper for a volatile long
 *
 */
public class AgentVolatileLongImpl implements IAgentVolatileLong {

    public static long MIN_VALUE = Long.MIN_VALUE;
    private volatile long value;

    public AgentVolatileLongImpl(long initialValue) {
        value = initialValue;
    }

    public AgentVolatileLongImpl() {
       value = 0;
    }

    @Override
    public long get() {
        return value;
    }

    @Override
    public void set(long newValue) {
        value = newValue;

    }

    @Override
    public long postIncrement() {
        // Returns the value before the increment; preIncrement returns it after, and the decrement
        // pair works the same way.
        return value++;
    }

    public long preIncrement() {
        return ++value;
    }

    public long postDecrement() {
        return value--;
    }

    public long preDecrement() {
        return --value;
    }

	@Override
	public String toString() {
		return Long.toString(value);
	}

}
