package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.resources.spi.IResource;
import com.fenvetra.ee.agent.util.javalang.ADLong;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * The Resource-USage-Holder <code>ResourceUsageHolder</code> tracks the resource
 * usage during a method execution.
 */
public class ResourceUsageHolder
{
    /**
     * Created lazily on the first increment, so the getter returns null until something has been
     * recorded.
     */
    private Map<IResource, Map<String, ADLong>> mapOfResourceUsage = null;
    
    @Inject
    ResourceUsageHolder() {}
    
    /**
     * @param resource - what resource is being called.
     * @param metricName - a metric name , e.g. Disk-Write-Time.
     * @param timeTaken - time to add to the metric of the resource.
     */
    public void incrementResourceTime(IResource resource, String metricName, long timeTaken)
    {
        if(mapOfResourceUsage == null)
        {
            mapOfResourceUsage = new HashMap<>();
        }
        Map<String, ADLong> mapForResource = mapOfResourceUsage.get(resource);
        if(mapForResource == null)
        {
            mapForResource = new HashMap<>();
            mapOfResourceUsage.put(resource, mapForResource);
        }
        
        ADLong resourceTime = mapForResource.get(metricName);
        if(resourceTime == null)
        {
            resourceTime = new ADLong(timeTaken);
            mapForResource.put(metricName, resourceTime);
        }
        else
        {
            // A fresh ADLong replaces the old one rather than mutating it. A previously returned
            // instance therefore keeps its old value, e.g. 5 then +3 stores a new 8.
            mapForResource.put(metricName,  new ADLong(resourceTime.get()+ timeTaken));
        }       
    }
    
    public Map<IResource, Map<String, ADLong>> getMapOfResourceUsage()
    {
        return mapOfResourceUsage;
    }    
}
