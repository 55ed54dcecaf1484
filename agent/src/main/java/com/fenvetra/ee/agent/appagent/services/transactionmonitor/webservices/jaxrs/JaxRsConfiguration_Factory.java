/*
 * Builds JaxRsConfiguration for Dagger: get() takes an IConfigManager from the stored provider and
 * passes it to the injecting constructor, which registers the new object as a listener for the
 * four rest-* TransactionMonitoringService properties.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JaxRsConfiguration_Factory implements Factory<JaxRsConfiguration> {
    private final Provider<IConfigManager> configManagerProvider;

    public JaxRsConfiguration_Factory(Provider<IConfigManager> configManagerProvider) {  
        assert configManagerProvider != null;
        this.configManagerProvider = configManagerProvider;
    }

    @Override
    public JaxRsConfiguration get() {      
        // Nothing is cached here, so each call creates another configuration and another listener
        // registration.
        return new JaxRsConfiguration(configManagerProvider.get());
    }

    public static Factory<JaxRsConfiguration> create(Provider<IConfigManager> configManagerProvider) {   
        return new JaxRsConfiguration_Factory(configManagerProvider);
    }
}
