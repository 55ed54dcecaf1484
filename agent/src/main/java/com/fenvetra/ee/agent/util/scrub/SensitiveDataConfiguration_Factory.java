/*
 * A factory that builds a new SensitiveDataConfiguration on each get call, taking the
 * IConfigManager from the injected provider at that moment. create is a static shortcut to the
 * constructor.
 */
package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SensitiveDataConfiguration_Factory implements Factory<SensitiveDataConfiguration> {

    private final Provider<IConfigManager> configManagerProvider;

    public SensitiveDataConfiguration_Factory(final Provider<IConfigManager> configManagerProvider) {
        // This is checked only when the JVM runs with assertions enabled.
        assert configManagerProvider != null;
        this.configManagerProvider = configManagerProvider;
    }

    @Override
    public SensitiveDataConfiguration get() {
        // Each call makes a new instance, which registers itself with the config manager again;
        // single-instance behaviour depends on how this factory is wrapped.
        return new SensitiveDataConfiguration(configManagerProvider.get());
    }

    public static Factory<SensitiveDataConfiguration> create(Provider<IConfigManager> configManagerProvider) {
        return new SensitiveDataConfiguration_Factory(configManagerProvider);
    }
}
