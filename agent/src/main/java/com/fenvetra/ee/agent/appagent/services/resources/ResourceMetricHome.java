/*
 * Singleton registry that maps each instrumented object to one AResource wrapper and hands a newly
 * stored resource's sampler to the SamplerRunner. A separate linkage map pairs two objects so that
 * a later call can fetch and consume the pair. It also decides whether metrics may be registered,
 * based on the component id and controller version, and supplies the component id used in metric
 * paths.
 */
package com.fenvetra.ee.agent.appagent.services.resources;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.resources.common.ResourceMonitorMethodConfig;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IResourceInterceptorHandler;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.version.ControllerVersion;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ResourceMetricHome
{
    private static final ControllerVersion MIN_CONTROLLER_VERSION = new ControllerVersion(4,5,0);
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.resource.ResourceMetricHome");

    /**
     * Keyed by the instrumented object itself, so lookups depend on that object's equality.
     */
    private final AdaptableConcurrentHashMap<Object, AResource> resourceMap;
    private final AdaptableConcurrentHashMap<Object, Object> linkageMap;

    private final SamplerRunner samplerRunner;
    private final IAgentSchedulerManager schedulerManager;
    private final IConfigurationChannel configChannel;
    private final IMetricHandler metricHandler;

    @Inject
    public ResourceMetricHome(SamplerRunner samplerRunner, IAgentSchedulerManager schedulerManager,
                              IMetricHandler metricHandler, IConfigurationChannel configChannel)
    {
        this.samplerRunner = samplerRunner;
        this.resourceMap = new AdaptableConcurrentHashMap<Object, AResource>();
        this.linkageMap = new AdaptableConcurrentHashMap<Object, Object>();
        this.schedulerManager = schedulerManager;
        this.metricHandler = metricHandler;
        this.configChannel = configChannel;

    }

    /**
     * The unlocked get serves repeat calls. The locked re-check means this method runs
     * buildFromObject at most once per key, and putIfAbsent still guards against other writers.
     * Only a newly stored resource registers its sampler, which gets the metric handler before it
     * is scheduled.
     */
    public AResource registerResource(Object realResource, IResourceFactory resourceFactory)
    {
        AResource resource = resourceMap.get(realResource);
        if (resource != null)
        {
            return resource;
        }

        synchronized(this)
        {
            resource = resourceMap.get(realResource);
            if (resource != null)
            {
                return resource;
            }

            resource = resourceFactory.buildFromObject(realResource);
            AResource existingResource = resourceMap.putIfAbsent(realResource, resource);
            if (existingResource != null)
            {
                return existingResource;
            }

            AResourceSampler resourceSampler = resource.getSampler();

            if (resourceSampler != null)
            {
                resourceSampler.setMetricHandler(metricHandler);
                registerResourceSampler(resourceSampler);
            }

            return resource;
        }
    }

    public AResource getRegisteredResource(Object realResource)
    {
        return resourceMap.get(realResource);
    }

    /**
     * Schedules the runner on the global scheduler before defining the sampler, and does so on
     * every registration.
     */
    public void registerResourceSampler(IResourceSampler resourceSampler) {
        
    	samplerRunner.scheduleToRun(schedulerManager.getAgentGlobalScheduler());
        samplerRunner.defineSampler(resourceSampler);
    }

    /**
     * A second linkage for the same linking object replaces the first.
     */
    public void createLinkage(Object linkingObject, Object linkedObject)
    {
        linkageMap.put(linkingObject, linkedObject);
        logger.traceParams("Linkage created from [{}] to [{}]", new Object[]{linkingObject, linkedObject});
    }

    /**
     * The linkage is removed as it is read, so only one caller gets it.
     */
    public Object getAndRemoveLinkage(Object linkingObject)
    {
        Object removedObject = linkageMap.remove(linkingObject);
        logger.traceParams("Linkage removed from [{}] to [{}]", new Object[]{linkingObject, removedObject});

        return removedObject;
    }

    public ResourceMonitorMethodConfig createResourceMonitorMethodConfig(ClassMethodFilter classMethodFilter,
                                                                         IResourceInterceptorHandler handler)
    {
        return new ResourceMonitorMethodConfig(classMethodFilter, handler);
    }

    /**
     * Example: a controller version of 4.4 gives false, and 4.5.0 or later gives true if a
     * component id is set. A null component id returns false before the version is queried.
     */
    public boolean okToRegisterMetrics(){
        if(configChannel.getComponentIDString() == null ||
           !configChannel.getControllerVersion().isGreaterThanEquals(MIN_CONTROLLER_VERSION)){
            return false;
        }
        return true;
    }

    String getComponentId()
	{
		return configChannel.getComponentIDString();
	}
}
