package com.fenvetra.ee.agent.appagent.services.resources.common;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.resources.AResourceSampler;
import com.fenvetra.ee.agent.appagent.services.resources.IResourceFactory;
import com.fenvetra.ee.agent.appagent.services.resources.ObjectPoolResource;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;
import com.fenvetra.ee.agent.appagent.services.resources.ResourcePoolSampler;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IResourceInterceptorHandler;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;

import java.util.List;

/**
 * An object pool is a set of initialized objects that are kept ready to use, rather than allocated and destroyed
 * on demand. A client of the pool will request an object from the pool and perform operations with the returned object.
 *
 * When the client finishes with the object it returns to the pool rather than destroying it. This can be done manually
 * or automatically.The clients might or might not wait for another client to return an object to the pool if pool limit
 * is exceeded.
 *
 * Examples of Object Pool libraries:
 * Apache Commons Pool: http://commons.apache.org/proper/commons-pool/index.html
 */
public abstract class AObjectPoolInterceptorHandler implements IResourceInterceptorHandler {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.resource.AObjectPoolInterceptorHandler");
    /**
     * Caps the stack dump that is logged for an unnamed pool, not the frames searched when naming
     * it.
     */
    private static final int MAX_STACK_DEPTH_TO_SEARCH =  30;

    protected final ResourceMetricHome resourceMetricHome;
    protected final ThreadLocalManager threadLocalManager;
    protected final IMetricHandler metricHandler;
    protected final ResourcePoolNameDeterminer resourcePoolNameDeterminer;
    protected final ResourceMonitorHelper resourceMonitorHelper;

    public AObjectPoolInterceptorHandler(ResourceMetricHome resourceMetricHome, ThreadLocalManager threadLocalManager,
                                         IMetricHandler metricHandler,
                                         ResourcePoolNameDeterminer resourcePoolNameDeterminer,
                                         ResourceMonitorHelper resourceMonitorHelper) {
        this.resourceMetricHome = resourceMetricHome;
        this.threadLocalManager = threadLocalManager;
        this.metricHandler = metricHandler;
        this.resourcePoolNameDeterminer = resourcePoolNameDeterminer;
        this.resourceMonitorHelper = resourceMonitorHelper;
    }

    public abstract ObjectPoolResource registerObjectPool(Object realObjectPool, String objectPoolMethodDesc, String objectPoolMethodName, Object[] params);

    public abstract ObjectPoolResource getRegisteredObjectPoolResource(Object realObjectPool, String objectPoolClassName, String objectPoolMethodName, Object[] params);

    /**
     * @return A token for the requestor of the object from the pool. The objects semantics depend on the plugin.
     * The object should implement toString().
     */
    public abstract Object getTokenForRequestResource(Object realObjectPool, Object[] params,
                                                      Object returnObjectOfInterceptedMethod);

    /**
     * A requestor token for the completion of the request, typically a Future
     */
    public abstract Object getTokenForRequestCompleted(Object realObjectPool, Object[] params,
                                                       Object returnObjectOfInterceptedMethod);

    /**
     * Get the returned object from the pool, or whatever object should attach to the token returned by
     * {@link #getTokenForRequestResource}}.
     *
     * For example, if the pool manager returns an object from the pool, this could be that object.
     *
     * If there is no dispatcher then this method should return null. In this case any tracked
     * resources for already in progress activities (e.g. a client to another server) can assume that
     * someone else has fetched this from the pool and the ResourceMonitorInterceptor should just terminate transactions.
     */
    public abstract Object getResourceOnRequestCompleted(Object realObjectPool, Object[] params, Object returnObjectOfInterceptedMethod);

    /**
     * Get the object being released back to the pool.
     *
     * It could be the parameter on which the method is invoked or the return
     * object.
     *
     */
    public abstract Object getReturnResourceOnRelease(Object realObjectPool, Object[] params, Object returnObjectOfInterceptedMethod);

    public abstract List<AResourceSampler.MetricAggregatorDef> getMetricAggregatorDefs();

    protected abstract ResourcePoolNameConfig getResourcePoolNameConfig();

    /**
     * Returns null when agent frames are on the stack or when no configured call stack matcher
     * fits, so a pool may be registered without a name.
     */
    protected String getObjectPoolName(Object realObjectPool) {
        StackTraceElement[] stackTrace = ThreadUtil.getStackTrace(ThreadUtil.getCurrentThread());

        String poolName = null;
        // Skips naming when the pool is reached from agent code, where the stack would reflect
        // agent work rather than the application's.
        if (!resourceMonitorHelper.isSingularityOnStack(stackTrace)) {
            ResourcePoolNameConfig resourceConfig = getResourcePoolNameConfig();
            // If no resourcePoolNameFromCallStack exist in resourceConfig, than the pool will not be detected. We log for debugging.
            poolName = resourcePoolNameDeterminer.determineName(stackTrace, resourceConfig);
            // The stack dump is built only under debug logging because capturing and formatting it
            // is costly on an intercepted path.
            if (poolName == null && logger.isDebugEnabled()) {
                String stackTraceSummary = ThreadUtil.processStackDump(MAX_STACK_DEPTH_TO_SEARCH);
                logger.debugParams("Stack summary for unnamed object pool [{}] follows: {}",
                        new Object[]{realObjectPool, stackTraceSummary});
            }
        }
        return poolName;
    }

    /**
     * This specifies whether for an object pool we'll create an object pool lease at the start of the object pool execution.
     * Some implementations might only track leaseCompleted and release.
     */
    protected boolean leaseOnMethodBegin() {
        return true;
    }

    /**
     * This specifies whether for an object pool we'll set lease completed at the start of the object pool execution.
     * By default we do this on the method exit.
     */
    protected boolean leaseCompletedOnMethodBegin() {
        return false;
    }

    /**
     * This specifies whether for an object pool we'll create an object pool release at the start of the object pool execution.
     */
    protected boolean releaseOnMethodBegin() {
        return false;
    }

    /**
     * Subclasses may override to return a specialised resource; createObjectPoolResource attaches
     * the sampler afterwards.
     */
    protected ObjectPoolResource createNewObjectPoolResource(Object realObjectPool, String poolName) {
        return new ObjectPoolResource(realObjectPool, poolName, threadLocalManager, metricHandler, resourceMetricHome);
    }

    protected ResourcePoolSampler createNewObjectPoolSampler(ObjectPoolResource objectPoolResource,
                                                             List<AResourceSampler.MetricAggregatorDef> definitions) {
        return new ResourcePoolSampler(objectPoolResource, resourceMetricHome, definitions);
    }

    /**
     * The factory is called only when the pool is not already registered, so naming and sampler
     * creation happen once per pool object.
     */
    protected ObjectPoolResource registerObjectPool(final Object realObjectPool) {
        ObjectPoolResource objectPoolResource = (ObjectPoolResource) resourceMetricHome.registerResource(realObjectPool,
                new IResourceFactory() {
                    @Override
                    public ObjectPoolResource buildFromObject(Object realResource) {
                        // Uses the captured realObjectPool rather than the realResource argument;
                        // both refer to the object passed to registerResource.
                        return createObjectPoolResource(realObjectPool);
                    }
                }
        );
        return objectPoolResource;
    }

    /**
     * The sampler must be set before the resource is returned, so it never becomes visible through
     * the metric home without a sampler.
     */
    private ObjectPoolResource createObjectPoolResource(Object realObjectPool) {
        String name = getObjectPoolName(realObjectPool);
        final ObjectPoolResource objectPoolResource = createNewObjectPoolResource(realObjectPool, name);
        // getMetricAggregatorDefs is called once per new pool, and the resulting list is handed to
        // the sampler.
        ResourcePoolSampler sampler = createNewObjectPoolSampler(objectPoolResource, getMetricAggregatorDefs());
        objectPoolResource.setSampler(sampler);
        return objectPoolResource;
    }

}
