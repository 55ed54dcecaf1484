/*
 * Dagger-style factory that builds a ResourceMetricHome by taking one value from each of four
 * providers and passing them in constructor order. Every get call builds a new instance, so any
 * single-instance reuse must come from whoever holds this factory.
 */
package com.fenvetra.ee.agent.appagent.services.resources;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ResourceMetricHome_Factory implements Factory<ResourceMetricHome>
{
    private final Provider<SamplerRunner> samplerRunnerProvider;
    private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
    private final Provider<IMetricHandler> metricHandlerProvider;
    private final Provider<IConfigurationChannel> configChannelProvider;

    public ResourceMetricHome_Factory(Provider<SamplerRunner> samplerRunnerProvider,
                                      Provider<IAgentSchedulerManager> schedulerManagerProvider,
                                      Provider<IMetricHandler> metricHandlerProvider,
                                      Provider<IConfigurationChannel> configChannelProvider)
    {
        // These null checks run only when JVM assertions are enabled. Otherwise a null provider
        // shows up as a NullPointerException in get.
        assert samplerRunnerProvider != null;
        this.samplerRunnerProvider = samplerRunnerProvider;
        assert schedulerManagerProvider != null;
        this.schedulerManagerProvider = schedulerManagerProvider;
        assert metricHandlerProvider != null;
        this.metricHandlerProvider = metricHandlerProvider;
        assert configChannelProvider != null;
        this.configChannelProvider = configChannelProvider;
    }

    /**
     * Providers are resolved here on each call, not when the factory is constructed.
     */
    @Override
    public ResourceMetricHome get()
    {
        return new ResourceMetricHome(samplerRunnerProvider.get(),
                                      schedulerManagerProvider.get(),
                                      metricHandlerProvider.get(),
                                      configChannelProvider.get());
    }

    /**
     * Static entry point that is equivalent to the constructor, including its assertions.
     */
    public static Factory<ResourceMetricHome> create(Provider<SamplerRunner> samplerRunnerProvider,
                                                     Provider<IAgentSchedulerManager> schedulerManagerProvider,
                                                     Provider<IMetricHandler> metricHandlerProvider,
                                                     Provider<IConfigurationChannel> configChannelProvider)
    {
        return new ResourceMetricHome_Factory(samplerRunnerProvider,
                                              schedulerManagerProvider,
                                              metricHandlerProvider,
                                              configChannelProvider);
    }
}
