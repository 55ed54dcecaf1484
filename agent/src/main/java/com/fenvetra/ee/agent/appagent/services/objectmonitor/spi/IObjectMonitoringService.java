package com.fenvetra.ee.agent.appagent.services.objectmonitor.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;

/**
 * Agent service for object monitoring
 */
public interface IObjectMonitoringService extends IAgentService
{
}
