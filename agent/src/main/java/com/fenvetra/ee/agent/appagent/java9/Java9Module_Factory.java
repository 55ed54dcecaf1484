/*
 * A Factory that builds a fresh Java9Module on every get(), asking the Instrumentation provider
 * for its value at that moment.
 */
package com.fenvetra.ee.agent.appagent.java9;

import dagger.internal.Factory;

import java.lang.instrument.Instrumentation;

import javax.inject.Provider;

public final class Java9Module_Factory implements Factory<Java9Module> {
    private final Provider<Instrumentation> instrumentationProvider;

    public Java9Module_Factory(Provider<Instrumentation> instrumentationProvider) {
        // This is checked only when assertions are enabled; otherwise a null provider fails later,
        // inside get().
        assert instrumentationProvider != null;
        this.instrumentationProvider = instrumentationProvider;
    }

    @Override
    public Java9Module get() {
        return new Java9Module(instrumentationProvider.get());
    }

    public static Factory<Java9Module> create(Provider<Instrumentation> instrumentationProvider) {
        return new Java9Module_Factory(instrumentationProvider);
    }
}
