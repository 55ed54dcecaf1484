package com.fenvetra.ee.agent.appagent.services.resources;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;

/**
 * The IResourceMonitorService is the API interface of the central resource-monitor service.  It will be responsible for
 * managing and recording information for resource and/or object pool usage.
 */
public interface IResourceMonitorService extends IAgentService
{
}
