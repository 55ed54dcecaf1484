package com.fenvetra.ee.agent.util.counter;

import com.fenvetra.ee.agent.util.IResettable;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentSet;

/**
 * A class specifically used for increment and decrement count of a unique
 * instance of a certain object.
 *
 * @param <T> type of the counted instances
 */
public class ADUniqueOccurrenceCounter<T> implements IResettable {
    /**
     * Each distinct instance is held once, so the count is the number of distinct instances
     * present, not the number of increments.
     */
    private final ADConcurrentSet<T> concurrentUniqueOccurrenceCounter = new ADConcurrentSet<T>();

    public int checkCount() {
        return concurrentUniqueOccurrenceCounter.size();
    }

    public boolean exists(T instance) {
        return concurrentUniqueOccurrenceCounter.contains(instance);
    }

    /**
     * Incrementing an instance that is already present changes nothing.
     */
    public void increment(T instance) {
        if (exists(instance)) {
            return;
        } else {
            concurrentUniqueOccurrenceCounter.add(instance);
        }
    }

    /**
     * One decrement removes the instance however often it was incremented.
     */
    public void decrement(T instance) {
        concurrentUniqueOccurrenceCounter.remove(instance);
    }

    @Override
    public void reset() {
        concurrentUniqueOccurrenceCounter.clear();
    }
}
