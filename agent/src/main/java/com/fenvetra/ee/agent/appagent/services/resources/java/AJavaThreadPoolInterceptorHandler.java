/*
 * Declares the shared base for interceptor handlers on JDK thread pools. It fixes which metrics
 * are sampled from each pool and how a live pool object maps back to its registered resource. The
 * constructor only forwards its six collaborators to AThreadPoolInterceptorHandler, so all state
 * lives in the superclass. getMetricAggregatorDefs exposes one static table of eight definitions
 * to every subclass instance. getRegisteredThreadPool finds a pool in the ResourceMetricHome
 * registry.
 */
package com.fenvetra.ee.agent.appagent.services.resources.java;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.resources.AResourceSampler;
import com.fenvetra.ee.agent.appagent.services.resources.AThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;
import com.fenvetra.ee.agent.appagent.services.resources.ResourcePoolSampler;
import com.fenvetra.ee.agent.appagent.services.resources.SampledMetricType;
import com.fenvetra.ee.agent.appagent.services.resources.common.AThreadPoolInterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.resources.common.ResourceMonitorHelper;
import com.fenvetra.ee.agent.appagent.services.resources.common.ResourcePoolNameConfig;
import com.fenvetra.ee.agent.appagent.services.resources.common.ResourcePoolNameDeterminer;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

import java.util.Arrays;
import java.util.List;

public abstract class AJavaThreadPoolInterceptorHandler extends AThreadPoolInterceptorHandler
{
	/**
	 * Uses the same logging category string as JavaResourceInterceptorRuleApplier, so output from
	 * both classes lands under one logger name; it is protected so subclasses log there too.
	 */
	protected static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.resource.JavaResourceInterceptorRuleApplier");

	/**
	 * Eight definitions: five built here, each naming a getter that
	 * java.util.concurrent.ThreadPoolExecutor declares, plus three shared definitions taken from
	 * ResourcePoolSampler. Pool size, active count and maximum pool size use AVERAGE aggregation
	 * and AVERAGE time rollup. The two task counts use OBSERVATION aggregation with CURRENT time
	 * rollup instead.
	 */
	private static final AResourceSampler.MetricAggregatorDef[] METRIC_DEFS =
            {
                    new AResourceSampler.MetricAggregatorDef(SampledMetricType.POOL_SIZE,
                            AResourceSampler.AggregatorSourceType.FROM_GETTER_METHOD,
                            "getPoolSize",
                            MetricAggregatorType.AVERAGE,
                            MetricTimeRollupType.AVERAGE,
                            MetricClusterRollupType.COLLECTIVE,
                            MetricHoleHandlingType.REGULAR_COUNTER),
                    new AResourceSampler.MetricAggregatorDef(SampledMetricType.NUMBER_ACTIVE,
                            AResourceSampler.AggregatorSourceType.FROM_GETTER_METHOD,
                            "getActiveCount",
                            MetricAggregatorType.AVERAGE,
                            MetricTimeRollupType.AVERAGE,
                            MetricClusterRollupType.COLLECTIVE,
                            MetricHoleHandlingType.REGULAR_COUNTER),
                    new AResourceSampler.MetricAggregatorDef(SampledMetricType.MAX_ACTIVE,
                            AResourceSampler.AggregatorSourceType.FROM_GETTER_METHOD,
                            "getMaximumPoolSize",
                            MetricAggregatorType.AVERAGE,
                            MetricTimeRollupType.AVERAGE,
                            MetricClusterRollupType.COLLECTIVE,
                            MetricHoleHandlingType.REGULAR_COUNTER),
                    new AResourceSampler.MetricAggregatorDef("Task Count",
                            AResourceSampler.AggregatorSourceType.FROM_GETTER_METHOD,
                            "getTaskCount",
                            MetricAggregatorType.OBSERVATION,
                            MetricTimeRollupType.CURRENT,
                            MetricClusterRollupType.COLLECTIVE,
                            MetricHoleHandlingType.REGULAR_COUNTER),
                    new AResourceSampler.MetricAggregatorDef("Completed Task Count",
                            AResourceSampler.AggregatorSourceType.FROM_GETTER_METHOD,
                            "getCompletedTaskCount",
                            MetricAggregatorType.OBSERVATION,
                            MetricTimeRollupType.CURRENT,
                            MetricClusterRollupType.COLLECTIVE,
                            MetricHoleHandlingType.REGULAR_COUNTER),
                    ResourcePoolSampler.highWaterAggregatorDef,
                    ResourcePoolSampler.pendingRequestsAggregatorDef,
                    ResourcePoolSampler.utilizationAggregatorDef
            };

	public AJavaThreadPoolInterceptorHandler(ResourceMetricHome resourceMetricHome,
            ThreadLocalManager threadLocalManager,
            IMetricHandler metricHandler,
            ResourcePoolNameDeterminer resourcePoolNameDeterminer,
            ResourceMonitorHelper resourceMonitorHelper, 
            ResourcePoolNameConfig threadPoolNameConfig)
	{
		super(resourceMetricHome, threadLocalManager, metricHandler, resourcePoolNameDeterminer, resourceMonitorHelper, threadPoolNameConfig);
	}

	/**
     * Returns the metric definitions sampled from the thread pool.
     */
    @Override
    public List<AResourceSampler.MetricAggregatorDef> getMetricAggregatorDefs()
    {
        // Arrays.asList wraps the static array without copying, so the list is fixed-size, and a
        // set on it would change the shared METRIC_DEFS for every caller.
        return Arrays.asList(METRIC_DEFS);
    }

    /**
    *
    * returns AThreadPoolResource (for Java) from the map keyed by the real threadPool object
    */
	
	protected AThreadPoolResource getRegisteredThreadPool(ResourceMetricHome resourceMetricHome, Object realThreadPool)
   {
       // The pool object itself is the registry key, so only a resource registered for that object
       // is found; the cast throws ClassCastException if that entry is not an AThreadPoolResource.
       return (AThreadPoolResource) resourceMetricHome.getRegisteredResource(realThreadPool);
   }
}
