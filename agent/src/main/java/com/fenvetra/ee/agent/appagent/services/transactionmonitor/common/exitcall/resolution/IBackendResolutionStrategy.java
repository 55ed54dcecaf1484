package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;

/**
 * A strategy for resolving backends to components from the controller configuration.
 */
public interface IBackendResolutionStrategy extends IServiceConfigListener {

    /**
     * Decides from the response alone whether this strategy handles it.
     */
    boolean isApplicable(IAppAgentConfigurationRequest response);

    /**
     * May return null to mean no update this round.
     */
    AgentExitInfo transform(IAppAgentConfigurationRequest response);

    String getDescription();
}
