/*
 * Treats dispatching a request onto a thread pool as acquiring a resource from that pool.
 * requestDispatchOnThread starts timing, and requestDispatched or getResourceFinish stops it. The
 * elapsed wait and this pool are then stored on the calling thread's BT context. returnResource
 * clears the pool from that context.
 */
package com.fenvetra.ee.agent.appagent.services.resources;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public abstract class AThreadPoolResource extends AResourcePool implements IThreadPoolResource
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.resource.AThreadPoolResource");

    protected AThreadPoolResource(Object realObject, String name,
                               ThreadLocalManager threadLocalManager,
                               IMetricHandler metricHandler, ResourceMetricHome resourceMetricHome)
    {
        super(realObject, name, threadLocalManager, metricHandler, resourceMetricHome);
    }

    public void requestDispatchOnThread(Object requestor)
    {
        // The requestor is the key for the timing started here.
        getResourceStart(requestor);
    }

    public void requestDispatched(Object requestor)
    {
        // Passes the requestor as both the obtained resource and the token.
        getResourceFinish(requestor, requestor);
    }

    @Override
    public long getResourceFinish(Object resourceFromPoolObtained)
    {
        return getResourceFinish(resourceFromPoolObtained, resourceFromPoolObtained);
    }

    @Override
    public long getResourceFinish(Object resourceFromPoolObtained, Object token)
    {
        long elapsedTime = super.getResourceFinish(resourceFromPoolObtained, token);

        // Extracts or creates the BT context for this thread; when it returns null, the finish is
        // only timed.
        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();

        if (btContext != null)
        {
            btContext.setThreadPoolResourceRunningOnThread(this);
            // Stores the wait measured by the superclass as the BT's time spent waiting for this
            // pool.
            btContext.setTimeWaitingForThreadPool(elapsedTime);
            logger.traceParams("Saving [{}] in BTContext", new Object[]{this});
        }
        return elapsedTime;
    }

    @Override
    public void returnResource(Object resourceFromPoolObtained)
    {
        super.returnResource(resourceFromPoolObtained);

        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();

        if (btContext != null)
        {
            // Clears the pool from the context once the resource is returned.
            btContext.setThreadPoolResourceRunningOnThread(null);
        }

    }

    @Override
    protected void notifyTransactionWaitingForResource(boolean isWaiting)
    {
		// intentionally left blank, we don't count wait times for threadpools        
    }

    @Override
    public void incrementTimeBTRunningOn(long btId, long timeSpent) 
    {
        // Charges the time to the given BT id through the inherited metric holder.
        metricHolder.incrementResourceUsedByBT(btId, timeSpent);
    }
}
