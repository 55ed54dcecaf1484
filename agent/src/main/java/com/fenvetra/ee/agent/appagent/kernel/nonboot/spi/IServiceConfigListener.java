package com.fenvetra.ee.agent.appagent.kernel.nonboot.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceConfigListenerBase;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;

public interface IServiceConfigListener extends IServiceConfigListenerBase
{
    /**
     * Lets the listener add its own fields to the configuration request before it is sent.
     */
    void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigurationRequest);

    /**
     * Called after the configuration in the request has changed.
     */
    void serviceConfigChanged(IAppAgentConfigurationRequest appAgentConfigurationRequest);
}
