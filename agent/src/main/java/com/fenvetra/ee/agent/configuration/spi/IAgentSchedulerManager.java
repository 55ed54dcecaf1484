/*
 * Declares how the agent's scheduler pools are created, handed out and stopped. Each init method
 * builds one pool or a group of pools from its sizes and logger, the get methods return those
 * pools afterwards, and shutdownNow and terminateBCITransformProcessor stop them. Getters typed as
 * IAgentScheduledThreadPoolExecutor give callers the pool-level type; the others give only the
 * scheduled-executor-service view.
 */
package com.fenvetra.ee.agent.configuration.spi;

import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerThreadPoolExecutorFactory;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.safety.ICustomAction;
import com.fenvetra.ee.util.javaspecific.scheduler.IAgentRunnableMeasurer;
import com.fenvetra.ee.util.javaspecific.scheduler.IAgentSchedulerMeasurerProvider;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

/**
 * The agent's named scheduler pools. The getters throw IllegalStateException until the init
 * method that creates their pool has run (getCloudInstanceIdGetterScheduler returns null instead).
 */
public interface IAgentSchedulerManager extends IAgentSchedulerMeasurerProvider
{
    public void init(ILogger logger, AgentSchedulerThreadPoolExecutorFactory schedulerThreadPoolExecutorFactory);

    /**
     * Takes a separate thread count for each of three proxy pools and, unlike
     * initProxyCoreScheduler, no executor factory.
     */
    public void initProxySchedulers(int asyncMsgThreadCount, int asyncReqThreadCount, int shutdownReqThreadCount, ILogger logger);

    public void initProxyCoreScheduler(int reqThreadCount, ILogger logger, AgentSchedulerThreadPoolExecutorFactory schedulerThreadPoolExecutorFactory);

    /**
     * The sampler pool is bounded: maxSamplerTasksAllowed sets the bound, and the BoundsPolicy
     * together with the ICustomAction decides what happens when it is reached.
     */
    public void initSnapshotServiceSamplerPool(int samplerPoolSize, int maxSamplerTasksAllowed, BoundsPolicy policy, ICustomAction customAction, ILogger logger);

    /**
     * Same bounded shape as the sampler pool, but for the sample processors.
     */
    public void initSnapshotServiceSampleProcessorPool(int sampleProcessorPoolSize, int maxSampleProcessorTasksAllowed, BoundsPolicy policy, ICustomAction customAction, ILogger logger);

    public void initBCITransformProcessor(int poolSize, ILogger logger);

    /**
     * Stops only the BCI transform pool, apart from shutdownNow.
     */
    public void terminateBCITransformProcessor();

    public void shutdownNow();

    public void addThreadListener(AgentThreadListener listener);

    /**
     * Lets callers test for the global scheduler before calling getAgentGlobalScheduler, which
     * throws until its pool exists.
     */
    public boolean isAgentGlobalSchedulerInitialized();

    public IAgentScheduledThreadPoolExecutor getAgentGlobalScheduler();

    public IAgentScheduledExecutorService getTransientEventChannelScheduler();

    public IAgentScheduledExecutorService getBtRegistration();

    public IAgentScheduledExecutorService getAgentOutlierEvaluator();

    public IAgentScheduledThreadPoolExecutor getSampler();

    public IAgentScheduledThreadPoolExecutor getCoalescableScheduler();

    public IAgentScheduledThreadPoolExecutor getBCITransformProcessor();

    public IAgentScheduledThreadPoolExecutor getSampleProcessor();

    public IAgentScheduledExecutorService getAgentHotspotScheduler();

    public IAgentScheduledExecutorService getAgentMetricAggregator();

    public IAgentScheduledExecutorService getAgentMetricReporter();

    public IAgentScheduledExecutorService getTopBackendsProcessor();

    public IAgentScheduledExecutorService getProxyAsyncMsgProcessor();

    public IAgentScheduledExecutorService getProxyAsyncReqProcessor();

    public IAgentScheduledExecutorService getProxyShutdownReqProcessor();

    public IAgentScheduledExecutorService getProxyControlReqProcessor();

    public void setAgentRunnableMeasurer(IAgentRunnableMeasurer runnableMeasurer);

    public IAgentScheduledThreadPoolExecutor getCloudInstanceIdGetterScheduler();
}
