/*
 * Supplies RSDSizeCalculator instances to Dagger. It builds each one from the Instrumentation it
 * gets through the stored provider, so the instrumentation is resolved at get() time rather than
 * when the factory is created.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.rsd;

import dagger.internal.Factory;

import java.lang.instrument.Instrumentation;

import javax.inject.Provider;

public final class RSDSizeCalculator_Factory implements Factory<RSDSizeCalculator> {

    private final Provider<Instrumentation> instrumentationProvider;

    public RSDSizeCalculator_Factory(Provider<Instrumentation> instrumentationProvider) {
        // This assert only runs when assertions are enabled. Otherwise a null provider is accepted
        // here and fails later, in get().
        assert instrumentationProvider != null;
        this.instrumentationProvider = instrumentationProvider;
    }

    public RSDSizeCalculator get() {
        return new RSDSizeCalculator(instrumentationProvider.get());
    }

    public static Factory<RSDSizeCalculator> create(Provider<Instrumentation> instrumentationProvider) {
        return new RSDSizeCalculator_Factory(instrumentationProvider);
    }
}
