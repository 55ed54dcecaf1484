/*
 * Shared logic for thread-pool resource handlers. It registers a pool with the resource metric
 * home. When the metric home asks its factory for a resource, it names the pool from the current
 * call stack, wraps the pool in a JavaThreadPoolResource, and attaches a ResourcePoolSampler built
 * from the subclass's metric aggregator definitions. Subclasses supply the registration lookups
 * and the objects picked out at execute, before-execute and after-execute. Unlike the object-pool
 * handler, the naming rules come from a ResourcePoolNameConfig fixed at construction, not from an
 * overridable method.
 */
package com.fenvetra.ee.agent.appagent.services.resources.common;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.resources.AResourceSampler;
import com.fenvetra.ee.agent.appagent.services.resources.AThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.resources.IResourceFactory;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;
import com.fenvetra.ee.agent.appagent.services.resources.ResourcePoolSampler;
import com.fenvetra.ee.agent.appagent.services.resources.java.JavaThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IResourceInterceptorHandler;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class AThreadPoolInterceptorHandler implements IResourceInterceptorHandler {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.resource.AThreadPoolInterceptorHandler");
    /**
     * Passed only to the stack dump in the debug log for unnamed pools; the name determiner still
     * receives the whole captured stack.
     */
    private static final int MAX_STACK_DEPTH_TO_SEARCH =  30;

    protected final ResourceMetricHome resourceMetricHome;
    protected final ThreadLocalManager threadLocalManager;
    protected final IMetricHandler metricHandler;
    protected final ResourcePoolNameDeterminer resourcePoolNameDeterminer;
    protected final ResourceMonitorHelper resourceMonitorHelper;
    /**
     * Naming rules used by getThreadPoolName; they are held for the handler's lifetime, so every
     * pool this handler names is matched against the same rules.
     */
    private final ResourcePoolNameConfig resourcePoolNameConfig;

    public AThreadPoolInterceptorHandler(ResourceMetricHome resourceMetricHome, ThreadLocalManager threadLocalManager,
                                         IMetricHandler metricHandler,
                                         ResourcePoolNameDeterminer resourcePoolNameDeterminer,
                                         ResourceMonitorHelper resourceMonitorHelper,
                                         ResourcePoolNameConfig resourcePoolNameConfig) {
        this.resourceMetricHome = resourceMetricHome;
        this.threadLocalManager = threadLocalManager;
        this.metricHandler = metricHandler;
        this.resourcePoolNameDeterminer = resourcePoolNameDeterminer;
        this.resourceMonitorHelper = resourceMonitorHelper;
        this.resourcePoolNameConfig = resourcePoolNameConfig;
    }

    public abstract AThreadPoolResource registerThreadPool(Object realThreadPool,
                                                           String threadPoolClassName, String threadPoolClassMethodName,
                                                           Object[] threadPoolClassMethodParams,
                                                           ResourceMetricHome resourceMetricHome);

    public abstract AThreadPoolResource getRegisteredThreadPoolResource(Object realThreadPool,
                                                            String threadPoolClassName,
                                                            String threadPoolClassMethodName,
                                                            Object[] threadPoolClassMethodParams,
                                                            ResourceMetricHome resourceMetricHome);

    /**
     * Hooks for the three executor events. Each receives the pool and the intercepted call's
     * arguments and returns an object picked out from them, whose meaning the subclass decides.
     */
    public abstract Object getRequestorForExecute(Object realThreadPool, Object[] params);

    public abstract Object getDispatchedRequestorForBeforeExecute(Object realThreadPool, Object[] params);

    public abstract Object getReturnResourceForAfterExecute(Object realThreadPool, Object[] params);

    public abstract List<AResourceSampler.MetricAggregatorDef> getMetricAggregatorDefs();

    // by default all thread pools are categorized as Java thread pools
    protected AThreadPoolResource
    createNewThreadPoolResource(ThreadPoolExecutor realThreadPool, String poolName) {
        return new JavaThreadPoolResource(realThreadPool, poolName, threadLocalManager, metricHandler,
                resourceMetricHome);
    }

    protected ResourcePoolSampler createNewThreadPoolSampler(AThreadPoolResource aThreadPoolResource,
                                                             List<AResourceSampler.MetricAggregatorDef> definitions) {
        return new ResourcePoolSampler(aThreadPoolResource, resourceMetricHome, definitions);
    }

    /**
     * Returns null when isSingularityOnStack is true, in which case the determiner is never
     * consulted. It also returns null when no rule in the config matches the stack.
     */
    protected String getThreadPoolName(Object realThreadPool) {
        String poolName = null;
        // The rules are matched against the stack of the thread running this call.
        StackTraceElement[] stackTrace = ThreadUtil.getStackTrace(ThreadUtil.getCurrentThread());
        if (!resourceMonitorHelper.isSingularityOnStack(stackTrace)) {
            ResourcePoolNameConfig resourceConfig = resourcePoolNameConfig;
            // If no resourcePoolNameFromCallStack exist in resourceConfig, than the pool will not be detected. We log for debugging.
            String threadPoolName = resourcePoolNameDeterminer.determineName(stackTrace, resourceConfig);
            poolName = threadPoolName;
            // Debug logging is checked first so the extra stack dump is built only when debug
            // output is on.
            if (threadPoolName == null && logger.isDebugEnabled()) {
                String stackTraceSummary = ThreadUtil.processStackDump(MAX_STACK_DEPTH_TO_SEARCH);
                logger.debugParams("Stack summary for unnamed thread pool [{}] follows: {}",
                        new Object[]{realThreadPool, stackTraceSummary});
            }
        }
        return poolName;
    }

    /**
     * The factory is handed to registerResource, which decides whether to call it; the result is
     * cast to AThreadPoolResource.
     */
    protected AThreadPoolResource registerThreadPool(final Object realThreadPool) {
        AThreadPoolResource threadPoolResource = (AThreadPoolResource) resourceMetricHome.registerResource(realThreadPool,
                new IResourceFactory() {
                    @Override
                    public AThreadPoolResource buildFromObject(Object realResource) {
                        // Casts the object the metric home passes in, not the captured
                        // realThreadPool; anything other than a ThreadPoolExecutor throws
                        // ClassCastException here.
                        return createThreadPoolResource((ThreadPoolExecutor) realResource);
                    }
                }
        );
        return threadPoolResource;
    }

    /**
     * The order matters. The name is computed first because the resource needs it. The sampler
     * needs the resource, so it is created next, then attached before returning, so the resource
     * handed back to the metric home already has its sampler.
     */
    private AThreadPoolResource createThreadPoolResource(ThreadPoolExecutor realThreadPool) {
        String name = getThreadPoolName(realThreadPool);
        final AThreadPoolResource threadPoolResource = createNewThreadPoolResource(realThreadPool,
                name);
        ResourcePoolSampler sampler = createNewThreadPoolSampler(threadPoolResource, getMetricAggregatorDefs());
        threadPoolResource.setSampler(sampler);
        return threadPoolResource;
    }
}
