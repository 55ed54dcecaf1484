/*
 * Wraps a configuration channel as an agent task; each run asks the channel to refresh its
 * configuration and logs any failure instead of rethrowing it.
 */
package com.fenvetra.ee.agent.configuration.channel;

import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;

public class AgentConfigurationRefreshTask implements IAgentRunnable
{

    private final ILogger logger;
    private final IConfigurationChannel channel;

    protected AgentConfigurationRefreshTask(IConfigurationChannel channel, ILogger logger)
    {
        this.channel = channel;
        this.logger = logger;
    }

    @Override
    public void run()
    {
        // Catching Throwable keeps errors as well as exceptions inside run, so the thread
        // executing the task never receives them.
        try
        {
            channel.refreshConfiguration();
        } catch (Throwable t)
        {
            logger.error("Error occurred while attempting to refresh configuration", t);
        }
    }
}
