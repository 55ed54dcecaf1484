/*
 * A single enum constant serves as the factory, and each get() call builds a new SamplerRunner.
 */
package com.fenvetra.ee.agent.appagent.services.resources;

import dagger.internal.Factory;

public enum SamplerRunner_Factory implements Factory<SamplerRunner> {
    INSTANCE;

    @Override
    public SamplerRunner get() {
        return new SamplerRunner();
    }

    public static Factory<SamplerRunner> create() {
        return INSTANCE;
    }
}
