/*
 * Contract that takes service configuration through init and the BCI engine service through start.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

public interface IEarlyRuleApplier
{
    void init(IServiceConfig config);
    void start(IBCIEngineService bciEngine);

}
