/*
 * Dagger factory held as a single enum constant: create() returns that constant, and each get()
 * builds a new reflector with the no-argument constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import dagger.internal.Factory;

public enum MicronautHttpRequestReflector_Factory implements Factory<MicronautHttpRequestReflector> {
    INSTANCE;

    @Override
    public MicronautHttpRequestReflector get() {
        return new MicronautHttpRequestReflector();
    }

    public static Factory<MicronautHttpRequestReflector> create() {
        return INSTANCE;
    }
}
