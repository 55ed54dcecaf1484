/*
 * Dagger factory that builds a CouchbaseConfiguration on each get, taking the config manager from
 * its provider at that moment.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CouchbaseConfiguration_Factory implements Factory<CouchbaseConfiguration> {
    private final Provider<IConfigManager> configManagerProvider;

    public CouchbaseConfiguration_Factory(Provider<IConfigManager> configManagerProvider) {
        assert configManagerProvider != null;
        this.configManagerProvider = configManagerProvider;
    }

    @Override
    public CouchbaseConfiguration get() {
        // Each call makes a new instance, so the constructor's listener registration runs once per
        // call.
        return new CouchbaseConfiguration(configManagerProvider.get());
    }

    public static Factory<CouchbaseConfiguration> create(Provider<IConfigManager> configManagerProvider) {
        return new CouchbaseConfiguration_Factory(configManagerProvider);
    }
}
