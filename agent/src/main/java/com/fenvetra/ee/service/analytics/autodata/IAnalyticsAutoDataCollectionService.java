/*
 * Extends the agent's auto data collector contract with lifecycle control: start receives the
 * writer, stop ends collection, and the config listener and scheduler are supplied separately.
 */
package com.fenvetra.ee.service.analytics.autodata;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsAutoDataCollector;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

public interface IAnalyticsAutoDataCollectionService extends IAnalyticsAutoDataCollector {

    void start(final IAnalyticsAutoDataWriter writer);

    void stop();

    void registerConfigPropertyListener(final IConfigManager configManager);

    void setScheduler(final IAgentScheduledExecutorService scheduler);
}
