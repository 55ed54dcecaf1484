/*
 * Implements IEarlyRuleApplier with empty init and start bodies, so both calls return at once with
 * no effect and keep no configuration.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.network;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.IEarlyRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

public class EarlySocketRuleApplier implements IEarlyRuleApplier {

    public void init(IServiceConfig serviceConfig) {
    }

    public void start(IBCIEngineService bciEngineService) {
    }
}
