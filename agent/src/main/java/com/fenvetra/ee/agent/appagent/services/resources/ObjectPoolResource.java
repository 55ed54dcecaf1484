package com.fenvetra.ee.agent.appagent.services.resources;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IObjectPoolResource;

/**
 * This is the representation of an object pool in the application.  Examples of object pools to watch could be
 * JBoss Connection Pools, Thread Pools.  We might also consider more "dynamic sizing pools" such as the EJB and JMS Pools.
 */
public class ObjectPoolResource extends AResourcePool implements IObjectPoolResource
{
    public ObjectPoolResource(Object realObject, String name,
                              ThreadLocalManager threadLocalManager,
                              IMetricHandler metricHandler, ResourceMetricHome resourceMetricHome)
    {
        super(realObject, name, threadLocalManager, metricHandler, resourceMetricHome);
    }

    /**
     * Starts timing the wait for a pooled object; the same token must be passed to
     * requestCompleted so the elapsed time can be matched.
     */
    public void requestResourceOnObjectPool(Object token)
    {
        getResourceStart(token);
    }

    public void requestCompleted(Object resourceFromPool, Object token)
    {
        // Ends the wait timing begun with this token and records the object that was handed out.
        getResourceFinish(resourceFromPool, token);
    }

    @Override
    public void incrementTimeBTRunningOn(long btId, long timeSpent) {
        // Adds the time a transaction spent on this pool to that transaction's usage.
        metricHolder.incrementResourceUsedByBT(btId, timeSpent);
    }
}
