/*
 * Agent service wrapper for resource monitoring. configure stores the service config and start
 * hands it to the rule applier, so configure must run before start or the rules receive a null
 * config. The remaining lifecycle hooks do nothing beyond trace logging.
 */
package com.fenvetra.ee.agent.appagent.services.resources;

import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ResourceMonitorService implements IResourceMonitorService
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.resource.ResourceMonitorService");

    private IServiceConfig serviceConfig;
    private final ResourceMonitorServiceRuleApplier resourceMonitorServiceRuleApplier;

    @Inject
    public ResourceMonitorService(ResourceMonitorServiceRuleApplier resourceMonitorServiceRuleApplier)
    {
        this.resourceMonitorServiceRuleApplier = resourceMonitorServiceRuleApplier;
    }

    public String getName()
    {
        return null;
    }

    @Override
    public void setServiceContext(IServiceContext serviceContext)
    {
    }

    @Override
    public void configure(IServiceConfig config) throws ConfigException
    {
        serviceConfig = config;
    }

    @Override
    public void start() throws ServiceStartException
    {
        // All interceptor binding and rule application happen here, synchronously, within service
        // start.
        resourceMonitorServiceRuleApplier.applyRules(serviceConfig);
        logger.trace("ResourceMonitorService has been started");
    }

    /**
     * Does no work of its own, because the rules were already applied in start.
     */
    @Override
    public void allServicesStarted()
    {
        logger.trace("ResourceMonitorService has been started");
    }

    public void stop() throws ServiceStopException
    {
    }

    @Override
    public void hotDisable()
    {
    }

    @Override
    public void hotEnable()
    {
    }
}
