/*
 * Supplies IbmBpmUserTaskBTInProcessCorrelationConfiguration for Dagger, building a new instance
 * from the config manager provider on every get(); the constructor registers each new instance as
 * a listener.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IbmBpmUserTaskBTInProcessCorrelationConfiguration_Factory
implements Factory<IbmBpmUserTaskBTInProcessCorrelationConfiguration>
{
    private final Provider<IConfigManager> configManagerProvider;

    public IbmBpmUserTaskBTInProcessCorrelationConfiguration_Factory(Provider<IConfigManager> provider)
    {
        // This check runs only when assertions are enabled.
        assert (provider != null);
        this.configManagerProvider = provider;
    }

    @Override
    public IbmBpmUserTaskBTInProcessCorrelationConfiguration get()
    {
        return new IbmBpmUserTaskBTInProcessCorrelationConfiguration(this.configManagerProvider.get());
    }

    public static Factory<IbmBpmUserTaskBTInProcessCorrelationConfiguration> create(Provider<IConfigManager> provider)
    {
        return new IbmBpmUserTaskBTInProcessCorrelationConfiguration_Factory(provider);
    }
}
