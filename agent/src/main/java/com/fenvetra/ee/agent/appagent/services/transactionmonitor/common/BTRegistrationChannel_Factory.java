/*
 * Dagger factory for BTRegistrationChannel that holds one provider per constructor dependency and
 * resolves all four each time get is called. The static create method builds the factory and does
 * no work beyond wiring the providers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendRegistrationDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation.FederationMetadataRegistrationDelegate;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BTRegistrationChannel_Factory implements Factory<BTRegistrationChannel> {
    private final Provider<IConfigManager> configManagerProvider;
    private final Provider<IMetricHandler> metricHandlerProvider;
    private final Provider<BackendRegistrationDelegate> backendRegistrationDelegateProvider;
    private final Provider<FederationMetadataRegistrationDelegate> metadataRegistrationDelegateProvider;

    public BTRegistrationChannel_Factory(Provider<IConfigManager> configManagerProvider,
                                         Provider<IMetricHandler> metricHandlerProvider, Provider<BackendRegistrationDelegate> backendRegistrationDelegateProvider, Provider<FederationMetadataRegistrationDelegate> metadataRegistrationDelegateProvider) {
        // The four providers are asserted non-null, which is checked only when JVM assertions are
        // enabled.
        assert configManagerProvider != null;
        this.configManagerProvider = configManagerProvider;
        assert metricHandlerProvider != null;
        this.metricHandlerProvider = metricHandlerProvider;
        assert backendRegistrationDelegateProvider != null;
        this.backendRegistrationDelegateProvider = backendRegistrationDelegateProvider;
        assert metadataRegistrationDelegateProvider != null;
        this.metadataRegistrationDelegateProvider = metadataRegistrationDelegateProvider;
    }

    public BTRegistrationChannel get() {
        // Each call asks every provider again and constructs a new channel, so the channel's
        // constructor creates a fresh metric aggregator each time. A null metadata delegate is
        // accepted, since the channel checks it before use.
        return new BTRegistrationChannel(configManagerProvider.get(), metricHandlerProvider.get(), backendRegistrationDelegateProvider.get(), metadataRegistrationDelegateProvider.get());
    }

    /**
     * Static entry point, equivalent to calling the constructor with the same four providers.
     */
    public static Factory<BTRegistrationChannel> create(Provider<IConfigManager> configManagerProvider, Provider<IMetricHandler> metricHandlerProvider, Provider<BackendRegistrationDelegate> backendRegistrationDelegateProvider, Provider<FederationMetadataRegistrationDelegate> metadataRegistrationDelegateProvider) {
        return new BTRegistrationChannel_Factory(configManagerProvider, metricHandlerProvider, backendRegistrationDelegateProvider, metadataRegistrationDelegateProvider);
    }
}
