/*
 * Supplies PendingRSDQueue instances to Dagger. Each get() call asks the held provider for a
 * RequestSegmentDataProcessor and builds a new queue around it.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.rsd;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PendingRSDQueue_Factory implements Factory<PendingRSDQueue> {

    private final Provider<RequestSegmentDataProcessor> rsdProcessorProvider;

    public PendingRSDQueue_Factory(Provider<RequestSegmentDataProcessor> rsdProcessorProvider) {
        // This assert only runs when the JVM has assertions enabled. Otherwise a null provider is
        // stored and fails only later, inside get().
        assert rsdProcessorProvider != null;
        this.rsdProcessorProvider = rsdProcessorProvider;
    }

    public PendingRSDQueue get() {
        return new PendingRSDQueue(rsdProcessorProvider.get());
    }

    public static Factory<PendingRSDQueue> create(Provider<RequestSegmentDataProcessor> rsdProcessorProvider) {
        return new PendingRSDQueue_Factory(rsdProcessorProvider);
    }
}
