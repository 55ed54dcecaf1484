/*
 * Creates, hands out and shuts down the named scheduled executors the agent runs background work
 * on, all built through one AgentSchedulerThreadPoolExecutorFactory that receives this object's
 * listener list. init, or the two-argument constructor, must run first because it stores and
 * initialises the factory every createScheduler call uses; initProxyCoreScheduler also sets the
 * factory itself, while the proxy, sampler, sample-processor and BCI methods add pools later. Some
 * fields alias one executor: btRegistration and outlierEvaluator hold the global pool,
 * metricAggregator holds the metric reporter pool. Getters other than
 * getCloudInstanceIdGetterScheduler throw IllegalStateException while their field is null, and
 * shutdownNow nulls every pool field except the BCI one.
 */
package com.fenvetra.ee.agent.configuration.impl;

import com.fenvetra.ee.agent.configuration.spi.AgentThreadListener;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.safety.ICustomAction;
import com.fenvetra.ee.util.javaspecific.scheduler.IAgentRunnableMeasurer;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.util.List;

public class AgentSchedulerManagerInstance extends ThreadPoolIdentifier implements IAgentSchedulerManager
{

    /**
     * Set only by init or initProxyCoreScheduler; until then it is null and any createScheduler
     * call fails with a NullPointerException, so initProxySchedulers and the sampler methods
     * depend on one of those running earlier.
     */
    private AgentSchedulerThreadPoolExecutorFactory schedulerThreadPoolExecutorFactory;

    /**
     * Two-thread pool; init assigns the same instance to btRegistration and outlierEvaluator, so
     * tasks submitted through any of the three compete for these two threads.
     */
    private IAgentScheduledThreadPoolExecutor globalScheduler;
    private IAgentScheduledThreadPoolExecutor btRegistration;
    /**
     * Two-thread pool also exposed as metricAggregator, so reporting and aggregation share its
     * threads.
     */
    private IAgentScheduledThreadPoolExecutor metricReporter;
    private IAgentScheduledThreadPoolExecutor metricAggregator;
    private IAgentScheduledThreadPoolExecutor outlierEvaluator;
    private IAgentScheduledThreadPoolExecutor sampler;
    private IAgentScheduledThreadPoolExecutor coalescableScheduler;
    private IAgentScheduledThreadPoolExecutor sampleProcessor;
    private IAgentScheduledThreadPoolExecutor hotspotProcessor;
    private IAgentScheduledThreadPoolExecutor topBackendsProcessor;
    private IAgentScheduledThreadPoolExecutor proxyAsyncMsgProcessor;
    private IAgentScheduledThreadPoolExecutor proxyAsyncReqProcessor;
    private IAgentScheduledThreadPoolExecutor bciTransformProcessor;
    private IAgentScheduledThreadPoolExecutor proxyControlReqProcessor;
    private IAgentScheduledThreadPoolExecutor cloudInstanceIdGetterScheduler;
    private IAgentScheduledThreadPoolExecutor proxyShutdownReqProcessor;
    private IAgentScheduledThreadPoolExecutor transientEventChannelScheduler;
    /**
     * volatile so a measurer set on one thread is visible to getAgentRunnableMeasurer calls on
     * other threads without locking.
     */
    private volatile IAgentRunnableMeasurer runnableMeasurer;
    
    private static final int GLOBAL_THREAD_POOL_SIZE = 2;
    /**
     * Thread count for the one pool built with createNonPauseExecutor instead of createScheduler.
     */
    private static final int CLOUD_INSTANCE_ID_GETTER_THREAD_POOL_SIZE = 3;
    
    // Listeners told about every created scheduler thread and about shutdown.
    private final List<AgentThreadListener> listeners = CollectionHelper.createCopyOnWriteList();
    
    /**
     * Leaves every field null; init or initProxyCoreScheduler must be called before any scheduler
     * can be created.
     */
    public AgentSchedulerManagerInstance()
    {
    }
    
    
    public AgentSchedulerManagerInstance(ILogger logger, AgentSchedulerThreadPoolExecutorFactory schedulerThreadPoolExecutorFactory)
    {
        // Delegates to init, so the base pools already exist when the constructor returns.
        init(logger, schedulerThreadPoolExecutorFactory);
    }
   
    /**
     * Builds three proxy pools sized by the arguments through the factory stored by an earlier
     * init or initProxyCoreScheduler call.
     */
    @Override
    public void initProxySchedulers(int asyncMsgThreadCount, int asyncReqThreadCount, int shutdownReqThreadCount, ILogger logger)
    {

        proxyAsyncMsgProcessor = createScheduler(asyncMsgThreadCount, "AD Thread Pool-ProxyAsyncMsg", logger);
        proxyAsyncReqProcessor = createScheduler(asyncReqThreadCount, "AD Thread Pool-ProxyAsyncReq", logger);
        proxyShutdownReqProcessor = createScheduler(shutdownReqThreadCount, "AD Thread Pool-ProxyShutdownReq", logger);
    }
    
    /**
     * Stores and initialises the factory itself, so it can be the first call on an instance made
     * with the no-argument constructor; it creates only the control-request pool.
     */
    @Override
    public void initProxyCoreScheduler(int reqThreadCount, ILogger logger, AgentSchedulerThreadPoolExecutorFactory schedulerThreadPoolExecutorFactory)
    {
        this.schedulerThreadPoolExecutorFactory = schedulerThreadPoolExecutorFactory;
        schedulerThreadPoolExecutorFactory.init(logger);

        proxyControlReqProcessor = createScheduler(reqThreadCount, "AD Thread Pool-ProxyControlReq", logger);
    }
    
    @Override
    public void init(ILogger logger, AgentSchedulerThreadPoolExecutorFactory schedulerThreadPoolExecutorFactory)
    {
    	this.schedulerThreadPoolExecutorFactory = schedulerThreadPoolExecutorFactory;
    	// The factory must be initialised before createScheduler, because its thread factory uses
    	// the logger and the access context that init prepares.
    	schedulerThreadPoolExecutorFactory.init(logger);
    	
        globalScheduler = createScheduler(GLOBAL_THREAD_POOL_SIZE, "AD Thread Pool-Global", logger);
        // No pool of its own: the global pool's reference is copied here and to outlierEvaluator
        // below.
        btRegistration = globalScheduler;
        outlierEvaluator = globalScheduler;

        metricReporter = createScheduler(2, "AD Thread-Metric Reporter", logger);
        metricAggregator = metricReporter;

        transientEventChannelScheduler = createScheduler(1, "AD Thread-Transient Event Channel Poller", logger);

        hotspotProcessor = createScheduler(1, "AD Thread-Hotspot Processor", logger);

        topBackendsProcessor = createScheduler(1, "AD Thread-Top Backends Processor", logger);


        // Built outside createScheduler, so this pool is not given this manager as measurer
        // provider; its threads are named from the prefix plus a per-pool counter, for example "AD
        // Cloud Instance Id Getter-0", then -1 and -2 for the three threads.
        cloudInstanceIdGetterScheduler = schedulerThreadPoolExecutorFactory.createNonPauseExecutor(
        		CLOUD_INSTANCE_ID_GETTER_THREAD_POOL_SIZE, logger, "AD Cloud Instance Id Getter-", listeners);

    }

    @Override
    public void initSnapshotServiceSamplerPool(int samplerPoolSize, int maxSamplerTasksAllowed, BoundsPolicy policy, ICustomAction customAction, ILogger logger)
    {
        // A bounded pool: maxSamplerTasksAllowed, policy and customAction go to the factory and
        // govern what happens once the task limit is reached.
        sampler = createScheduler(samplerPoolSize, maxSamplerTasksAllowed, policy, customAction, "AD Thread Pool-CSS", logger);
        // The nano-time guard is switched on for the sampler, the coalescable scheduler and the
        // sample processor only, not for the pools built in init.
        sampler.setGuardAgainstNanoTimeInconsistencies();
        coalescableScheduler = createScheduler(1, "AD Thread Pool-Coalescable_CS_Scheduler", logger);
        coalescableScheduler.setGuardAgainstNanoTimeInconsistencies();

    }

    @Override
    public void initSnapshotServiceSampleProcessorPool(int sampleProcessorPoolSize, int maxSampleProcessorTasksAllowed, BoundsPolicy policy, ICustomAction customAction, ILogger logger)
    {
        sampleProcessor = createScheduler(sampleProcessorPoolSize, maxSampleProcessorTasksAllowed, policy, customAction, "AD Thread Pool-CGG", logger);
        sampleProcessor.setGuardAgainstNanoTimeInconsistencies();
    }

    /**
     * synchronized with the null check makes repeat calls keep the existing pool and ignore the
     * new poolSize; after terminateBCITransformProcessor a call creates a fresh pool.
     */
    @Override
    public synchronized void initBCITransformProcessor(int poolSize, ILogger logger) 
    {
        if (bciTransformProcessor == null) {
            bciTransformProcessor = createScheduler(poolSize, "AD Thread-BCI Transform Processor", logger);
        }
    }

    /**
     * Calls shutdown rather than shutdownNow and nulls the field, so getBCITransformProcessor
     * throws until initBCITransformProcessor runs again.
     */
    @Override
    public synchronized void terminateBCITransformProcessor()
    {
        if (bciTransformProcessor != null) {
            bciTransformProcessor.shutdown();
            bciTransformProcessor = null;
        }

    }

    /**
     * Stops the pools in a fixed order, catching each failure so the remaining pools are still
     * stopped. Every catch replaces exception, so only the most recent failure is rethrown after
     * all pools are handled, and listeners receive onShutdown only when nothing failed.
     * bciTransformProcessor is not touched here.
     */
    @Override
    public void shutdownNow()
    {
        RuntimeException exception = null;
        if (globalScheduler != null)
        {
            try
            {
                globalScheduler.shutdownNow();
            }
            catch (Throwable e)
            {
                exception = new RuntimeException("Failed to shut down global scheduler", e);
            }
            // Nulled even when shutdownNow threw, so later getters throw and a second shutdownNow
            // skips this pool.
            globalScheduler = null;
        }
        // After init this is the same executor as globalScheduler, so shutdownNow reaches it a
        // second time; the field still needs its own null check and clearing because nulling
        // globalScheduler left this reference in place.
        if (btRegistration != null)
        {
            try
            {
                btRegistration.shutdownNow();
            }
            catch (Throwable e)
            {
                exception = new RuntimeException("Failed to shut down bt registration scheduler", e);
            }
            btRegistration = null;
        }
        if (metricReporter != null)
        {
            try
            {
                metricReporter.shutdownNow();
            }
            catch (Throwable e)
            {
                exception = new RuntimeException("Failed to shut down metric reporter", e);
            }
            metricReporter = null;
        }
        // Same executor as metricReporter after init; handled like btRegistration above.
        if (metricAggregator != null)
        {
            try
            {
                metricAggregator.shutdownNow();
            }
            catch (Throwable e)
            {
                exception = new RuntimeException("Failed to shut down metric aggregator", e);
            }
            metricAggregator = null;
        }
        // Same executor as globalScheduler after init.
        if (outlierEvaluator != null)
        {
            try
            {
                outlierEvaluator.shutdownNow();
            }
            catch (Throwable e)
            {
                exception = new RuntimeException("Failed to shut down outlier evaluator", e);
            }
            outlierEvaluator = null;
        }
        if (sampler != null)
        {
            try
            {
                sampler.shutdownNow();
            }
            catch (Throwable e)
            {
                exception = new RuntimeException("Failed to shut down sampler", e);
            }
            sampler = null;
        }
        if (coalescableScheduler != null)
        {
            try
            {
                coalescableScheduler.shutdownNow();
            }
            catch (Throwable e)
            {
                exception = new RuntimeException("Failed to shut down coalescable scheduler", e);
            }
            coalescableScheduler = null;
        }
        if (sampleProcessor != null)
        {
            try
            {
                sampleProcessor.shutdownNow();
            }
            catch (Throwable e)
            {
                exception = new RuntimeException("Failed to shut down sample processor", e);
            }
            sampleProcessor = null;
        }
        if (hotspotProcessor != null)
        {
            try
            {
                hotspotProcessor.shutdownNow();
            }
            catch (Throwable e)
            {
                exception = new RuntimeException("Failed to shut down hotspot processor", e);
            }
            hotspotProcessor = null;
        }
        if (null != transientEventChannelScheduler)
        {
            try
            {
                transientEventChannelScheduler.shutdownNow();
            }
            catch (Throwable e)
            {
                exception = new RuntimeException("Failed to shut down transient event channel scheduler", e);
            }
            transientEventChannelScheduler = null;
        }
        if (null != topBackendsProcessor)
        {
        	try
        	{
        		topBackendsProcessor.shutdownNow();
        	}
        	catch (Throwable e)
        	{
        		exception = new RuntimeException("Failed to shut down top backends processor scheduler", e);
        	}
        	topBackendsProcessor = null;
        }
        if (null != proxyAsyncMsgProcessor)
        {
        	try 
        	{
        	    proxyAsyncMsgProcessor.shutdownNow();
        	}
        	catch (Throwable e)
        	{
        	    exception = new RuntimeException("Failed to shut down proxy async message processor", e);
        	}
        	proxyAsyncMsgProcessor = null;
        }
        if (null != proxyAsyncReqProcessor)
        {
            try 
            {
                proxyAsyncReqProcessor.shutdownNow();
            }
            catch (Throwable e)
            {
                exception = new RuntimeException("Failed to shut down proxy async request processor", e);
            }
            proxyAsyncReqProcessor = null;
        }
        if (null != cloudInstanceIdGetterScheduler)
        {
            try 
            {
            	// This pool is stopped with shutdown, not shutdownNow as the others are.
            	cloudInstanceIdGetterScheduler.shutdown();
            }
            catch (Throwable e)
            {
                exception = new RuntimeException("Failed to shut down cloud instance id request scheduler", e);
            }
            cloudInstanceIdGetterScheduler = null;
        }
        
        if (null != proxyShutdownReqProcessor)
        {
            try 
            {
                proxyShutdownReqProcessor.shutdownNow();
            }
            catch (Exception e)
            {
                exception = new RuntimeException("Failed to shut down proxy shutdown request processor", e);
            }
            proxyShutdownReqProcessor = null;
        }
        if (null != proxyControlReqProcessor)
        {
            try 
            {
                proxyControlReqProcessor.shutdownNow();
            }
            catch (Throwable e)
            {
                exception = new RuntimeException("Failed to shut down proxy control request processor", e);
            }
            proxyControlReqProcessor = null;
        }
        
        // Thrown only after every field has been visited and nulled, so a failure never leaves
        // later pools running.
        if (exception != null)
        {
            throw exception;
        }
        for (AgentThreadListener listener : listeners) {
            listener.onShutdown();
        }
        
    }
    
    @Override
    public void addThreadListener(AgentThreadListener listener) {
        // Listeners added after a pool exists still get registerThread for that pool's later
        // threads, because each thread factory iterates this same list when it creates a thread.
        listeners.add(listener);
    }

    private IAgentScheduledThreadPoolExecutor createScheduler(final int poolSize, String name, final ILogger logger)
    {
        // The shared listener list is passed so each new thread is reported to every listener
        // registered at that moment.
        IAgentScheduledThreadPoolExecutor returnObject = schedulerThreadPoolExecutorFactory.createExecutor(poolSize, name, listeners, logger);
        
        // Links the executor back to this manager, which supplies the current measurer through
        // getAgentRunnableMeasurer.
        returnObject.setAgentSchedulerMeasurerProvider(this);
        return returnObject;
    }

    private IAgentScheduledThreadPoolExecutor createScheduler(final int poolSize, final int maxTasksAllowed, final BoundsPolicy policy, final ICustomAction customAction, String name, final ILogger logger)
    {
        // Bounded variant: the task limit, policy and custom action are passed through unchanged
        // to the factory.
        IAgentScheduledThreadPoolExecutor returnObject = schedulerThreadPoolExecutorFactory.createExecutor(poolSize, maxTasksAllowed, policy, customAction, name, listeners, logger);
        
        returnObject.setAgentSchedulerMeasurerProvider(this);
        return returnObject;
    }

    @Override
    public IAgentScheduledExecutorService getTransientEventChannelScheduler()
    {
        // Fails fast with IllegalStateException before init or after shutdownNow instead of
        // returning null; the getters below follow the same rule.
        if (null == transientEventChannelScheduler)
        {
            throw new IllegalStateException("Transient Event Channel Scheduler not initialized");
        }
        return transientEventChannelScheduler;
    }
    
    /**
     * Lets callers test for the global pool without catching the IllegalStateException that
     * getAgentGlobalScheduler throws.
     */
    @Override
    public boolean isAgentGlobalSchedulerInitialized()
    {
        return globalScheduler != null;
    }

    @Override
    public IAgentScheduledThreadPoolExecutor getAgentGlobalScheduler()
    {
        if (globalScheduler == null)
        {
            throw new IllegalStateException("Agent Scheduler not initialized");
        }
        return globalScheduler;
    }

    @Override
    public IAgentScheduledExecutorService getBtRegistration()
    {
        if (btRegistration == null)
        {
            throw new IllegalStateException("BT Registration not initialized");
        }
        return btRegistration;
    }

    @Override
    public IAgentScheduledExecutorService getAgentOutlierEvaluator()
    {
        if (outlierEvaluator == null)
        {
            throw new IllegalStateException("Outlier Evaluator not initialized");
        }
        return outlierEvaluator;
    }

    @Override
    public IAgentScheduledThreadPoolExecutor getSampler()
    {
        if (sampler == null)
        {
            throw new IllegalStateException("Sampler not initialized");
        }
        return sampler;
    }

    @Override
    public IAgentScheduledThreadPoolExecutor getCoalescableScheduler()
    {
        if (coalescableScheduler == null)
        {
            throw new IllegalStateException("Sampler not initialized");
        }
        return coalescableScheduler;
    }


    @Override
    public IAgentScheduledThreadPoolExecutor getBCITransformProcessor()
    {
        if (bciTransformProcessor == null)
        {
            throw new IllegalStateException("BCITransformProcessor not initialized");
        }
        return bciTransformProcessor;
    }

    @Override
    public IAgentScheduledThreadPoolExecutor getSampleProcessor()
    {
        if (sampleProcessor == null)
        {
            throw new IllegalStateException("Sample Processor not initialized");
        }
        return sampleProcessor;
    }    


    @Override
    public IAgentScheduledExecutorService getAgentHotspotScheduler()
    {
        if (hotspotProcessor == null)
        {
            throw new IllegalStateException("Hotspot processor not initialized");
        }
        return hotspotProcessor;
    }

    @Override
    public IAgentScheduledExecutorService getAgentMetricAggregator()
    {
        if (metricAggregator == null)
        {
            throw new IllegalStateException("Metric Aggregator not initialized");
        }
        return metricAggregator;
    }

    @Override
    public IAgentScheduledExecutorService getAgentMetricReporter()
    {
        if (metricReporter == null)
        {
            throw new IllegalStateException("Metric Reporter not initialized");
        }
        return metricReporter;
    }

    @Override
    public IAgentScheduledExecutorService getTopBackendsProcessor() {
    	if (topBackendsProcessor == null)
    	{
    		throw new IllegalStateException("Top Backends Processor not initialized");
    	}
    	return topBackendsProcessor;
    }

    @Override
    public IAgentScheduledExecutorService getProxyAsyncMsgProcessor()
    {
        if (proxyAsyncMsgProcessor == null)
        {
            throw new IllegalStateException("Proxy Async Msg Processor not initialized");
        }
        return proxyAsyncMsgProcessor;
    }

    @Override
    public IAgentScheduledExecutorService getProxyAsyncReqProcessor()
    {
        if (proxyAsyncReqProcessor == null)
        {
            throw new IllegalStateException("Proxy Async Req Processor not initialized");
        }
        return proxyAsyncReqProcessor;
    }

    @Override
    public IAgentScheduledExecutorService getProxyShutdownReqProcessor()
    {
        if (proxyShutdownReqProcessor == null)   
        {
            throw new IllegalStateException("Proxy Shutdown Req Processor not initialized");
        }
        return proxyShutdownReqProcessor;
    }
    
    @Override
    public IAgentScheduledExecutorService getProxyControlReqProcessor()
    {
    	if (proxyControlReqProcessor == null)   
    	{
    		throw new IllegalStateException("Proxy Control Req Processor not initialized");
    	}
    	return proxyControlReqProcessor;
    }

    /**
     * Replaces the measurer at any time; pools keep this manager, not the measurer, so they can
     * fetch the new value through getAgentRunnableMeasurer.
     */
    @Override
    public void setAgentRunnableMeasurer(IAgentRunnableMeasurer runnableMeasurer)
    {
        this.runnableMeasurer = runnableMeasurer;
    }

    @Override
    public IAgentRunnableMeasurer getAgentRunnableMeasurer()
    {
        return this.runnableMeasurer;
    }
    
    /**
     * No null check: returns null before init and after shutdownNow, unlike the other getters.
     */
    @Override
    public IAgentScheduledThreadPoolExecutor getCloudInstanceIdGetterScheduler() {
    	return cloudInstanceIdGetterScheduler;
    }
}
