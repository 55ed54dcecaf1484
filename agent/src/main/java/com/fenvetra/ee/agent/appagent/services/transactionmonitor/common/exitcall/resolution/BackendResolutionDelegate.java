/*
 * Fans configuration traffic out to three strategies in a fixed order: legacy, small-profile, then
 * large-profile. Every strategy contributes to an outgoing request. A response goes only to the
 * first strategy whose isApplicable accepts it, so list order decides precedence when several
 * could apply. The strategy that last handled a response is remembered, and a switch to a
 * different class is logged at info level.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;

import java.util.ArrayList;
import java.util.List;

public class BackendResolutionDelegate implements IServiceConfigListener {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.BackendResolutionDelegate");


    /**
     * serviceConfigChanged scans this list front to back and stops at the first match.
     */
    private final List<IBackendResolutionStrategy> resolvers = new ArrayList<IBackendResolutionStrategy>();

    /**
     * Null until some strategy accepts a response. It is left unchanged by responses that no
     * strategy accepts.
     */
    protected IBackendResolutionStrategy lastStrategy;

    public IBackendResolutionStrategy getLastStrategy() {
        return lastStrategy;
    }

    public BackendResolutionDelegate(ExitCallRegistry registry, TransactionMonitoringService tms) {
        this.resolvers.add(new LegacyBackendResolver(registry));
        this.resolvers.add(new SmallProfileBackendResolver(registry, tms));
        this.resolvers.add(new LargeProfileBackendResolver(registry));
    }

    @Override
    public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest request) {
        // Every strategy runs, not just the one that will later apply. Each prepares its own
        // backendIdsToResolve for whichever of them handles the response.
        for (IBackendResolutionStrategy backendResolutionStrategy : resolvers) {
            backendResolutionStrategy.updateAppAgentConfigurationRequest(request);
        }
    }

    /**
     * Hands the response to the first applicable strategy.
     */
    public void serviceConfigChanged(IAppAgentConfigurationRequest response){
        for (IBackendResolutionStrategy backendResolutionStrategy : resolvers) {
            if (backendResolutionStrategy.isApplicable(response)) {
                // Compares classes, not instances. The first handled response logs nothing because
                // lastStrategy is still null.
                if (lastStrategy != null && backendResolutionStrategy.getClass() != lastStrategy.getClass()) {
                    logger.info("Backend resolution strategy changed from: " + lastStrategy.getDescription() + " to " + backendResolutionStrategy.getDescription());

                }
                backendResolutionStrategy.serviceConfigChanged(response);
                // Set only after the handler returns. If the handler throws, the previous strategy
                // stays recorded.
                lastStrategy = backendResolutionStrategy;
                break;
            }

        }

    }

}
