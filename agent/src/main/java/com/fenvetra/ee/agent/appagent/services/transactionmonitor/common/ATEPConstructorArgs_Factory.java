/*
 * Builds ATEPConstructorArgs for Dagger from four providers, one for each constructor argument.
 * The providers are captured when the factory is built, either directly or through the static
 * create method. They are only asked for values when get is called. Each get call pulls one value
 * from each provider in constructor order and passes them to a new ATEPConstructorArgs. Whether
 * instances are reused depends on the providers and on the scope that wraps this factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.TopBackendsProcessor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ATEPConstructorArgs_Factory implements Factory<ATEPConstructorArgs> {
    private final Provider<TransactionMonitoringService> tmsProvider;
    private final Provider<IAgentProperties> agentPropertiesProvider;
    private final Provider<TopBackendsProcessor> topBackendsProcessorProvider;
    private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

    public ATEPConstructorArgs_Factory(Provider<TransactionMonitoringService> tmsProvider,
                                       Provider<IAgentProperties> agentPropertiesProvider,
                                       Provider<TopBackendsProcessor> topBackendsProcessorProvider,
                                       Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
        // Each check runs only when the JVM has assertions enabled, and the provider is stored
        // either way.
        assert tmsProvider != null;
        this.tmsProvider = tmsProvider;
        assert agentPropertiesProvider != null;
        this.agentPropertiesProvider = agentPropertiesProvider;
        assert topBackendsProcessorProvider != null;
        this.topBackendsProcessorProvider = topBackendsProcessorProvider;
        assert traceContextConfigurationProvider != null;
        this.traceContextConfigurationProvider = traceContextConfigurationProvider;
    }

    @Override
    public ATEPConstructorArgs get() {
        // Provider order matches the constructor's parameter order. The first value is the
        // monitoring service itself, and the constructor then reads the transaction monitor from
        // it.
        return new ATEPConstructorArgs(
                tmsProvider.get(),
                agentPropertiesProvider.get(),
                topBackendsProcessorProvider.get(),
                traceContextConfigurationProvider.get()
        );
    }

    /**
     * Static entry point equivalent to the constructor, returning the instance typed as the
     * Factory interface for the injector to hold.
     */
    public static Factory<ATEPConstructorArgs> create(Provider<TransactionMonitoringService> tmsProvider,
                                                      Provider<IAgentProperties> agentPropertiesProvider,
                                                      Provider<TopBackendsProcessor> topBackendsProcessorProvider,
                                                      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
        return new ATEPConstructorArgs_Factory(tmsProvider, agentPropertiesProvider, topBackendsProcessorProvider, traceContextConfigurationProvider);
    }
}
