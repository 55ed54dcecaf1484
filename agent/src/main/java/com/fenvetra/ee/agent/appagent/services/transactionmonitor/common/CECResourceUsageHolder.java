package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.resources.spi.IResource;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

/**
 * This class represents the Resource Usage Holder that is for use with the Current Exit Call.
 *
 */
public class CECResourceUsageHolder extends ResourceUsageHolder {
    /**
     * This logs under the current-exit-call category rather than this class's name, so trace
     * output appears with the exit call's other messages.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.CurrentExitCall");

    /**
     * The map containing the resources that the Exit Call currently owns. This is lazily allocated.
     */
    private AdaptableConcurrentHashMap<Object, IResource> mapOfResourcesOwned = null;

    CECResourceUsageHolder() {
    }

    /**
     * @return the mapOfResourcesOwned
     */
    public AdaptableConcurrentHashMap<Object, IResource> getMapOfResourcesOwned() {
        return mapOfResourcesOwned;
    }

    /**
     * Adds a resource to the list of owned resources. Will do nothing if realResource is a duplicate of one that is
     * already held.
     *
     * @param realResource The resource being held
     * @param resource     The resource being added
     */
    public void addResourceOwned(Object realResource, IResource resource) {
        // The check and the allocation are not atomic. Two threads adding the first resource at
        // the same moment could each create a map, and one of the additions would be lost.
        if (mapOfResourcesOwned == null) {
            mapOfResourcesOwned = new AdaptableConcurrentHashMap<Object, IResource>();
        }
        // putIfAbsent keeps the first IResource registered for a given realResource. A later add
        // with the same key does not replace it.
        mapOfResourcesOwned.putIfAbsent(realResource, resource);
    }

    /**
     * Removes a resource from the list of owned resources.
     *
     * @param realResource the resource being held
     */
    public void removeResourceOwned(Object realResource) {
        // If nothing was ever added there is no map, and the removal is a no-op.
        if (mapOfResourcesOwned != null) {
            mapOfResourcesOwned.remove(realResource);
        }
    }

    /**
     * Pushes up the usage time of all held resources and clears them.
     */
    public void cleanupResourcesAndIncrementResourceTime() {
        //For cleanup, we need to push up resource usage and clear out the held resources
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("cleanupResourcesAtEndOfExit() called for exitCall=\"%s\"", toString()));
        }
        //Can only do something if a map was ever allocated
        if (mapOfResourcesOwned == null) {
            return;
        }

        //Increment resource times for all held resources
        for (Object realResource : mapOfResourcesOwned.keySet()) {
            // The value is read after the key is taken from the key set, so an entry removed
            // concurrently can produce a null resource here.
            IResource resource = mapOfResourcesOwned.get(realResource);
            if (resource == null) {
                continue;
            }

            long timeResourceHeld = resource.getTimeResourceOwned(realResource);
            // A negative held time is skipped, so it never lowers the accumulated metric.
            if (timeResourceHeld >= 0) {
                //Increment metric by resource type
                incrementResourceTime(resource, resource.getResourceOwnedMetricTypeString(), timeResourceHeld);
            }
        }

        //With resources added up, they can be cleared
        mapOfResourcesOwned.clear();
    }

    /**
     * This override only adds trace logging. The accumulation itself is still done by
     * ResourceUsageHolder.
     */
    @Override
    public void incrementResourceTime(IResource resource, String metricName, long time) {
        if (logger.isTraceEnabled()) {
            logger.trace(String.format(
                    "incrementResourceTime() called for resource=\"%s\" exitCall=\"%s\" type=\"%s\"",
                    (resource != null ? resource.toString() : "null"),
                    toString(),
                    (metricName != null ? metricName : "null")));
        }
        super.incrementResourceTime(resource, metricName, time);
    }
}
