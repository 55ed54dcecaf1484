/*
 * Tracks leases and releases on an Apache HttpCore blocking connection pool. It tells shared
 * object-pool interception logic how to find the pool, the request tokens and the leased
 * connection from each intercepted call. A pool is looked up either directly or through a
 * PoolEntryFuture, whose enclosing pool is read from its this$0 field, and the result is whatever
 * ResourceMetricHome has registered for that pool. A lease is not counted when the method begins;
 * the connection is taken from the pool entry at completion and at release through getConnection.
 * Sampling uses fixed metric definitions that read getter chains on the pool's total stats.
 */
package com.fenvetra.ee.agent.appagent.services.resources.apache;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.resources.AResourceSampler;
import com.fenvetra.ee.agent.appagent.services.resources.ObjectPoolResource;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;
import com.fenvetra.ee.agent.appagent.services.resources.ResourcePoolSampler;
import com.fenvetra.ee.agent.appagent.services.resources.SampledMetricType;
import com.fenvetra.ee.agent.appagent.services.resources.common.AObjectPoolInterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.resources.common.ResourceMonitorHelper;
import com.fenvetra.ee.agent.appagent.services.resources.common.ResourcePoolNameConfig;
import com.fenvetra.ee.agent.appagent.services.resources.common.ResourcePoolNameDeterminer;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Apache42ConnectionPoolInterceptorHandler extends AObjectPoolInterceptorHandler {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.resource.Apache42ConnectionPoolInterceptorHandler");

    /**
     * Checked by superclass name, so classes that extend PoolEntryFuture are caught as well as the
     * class itself.
     */
    private static final String POOL_ENTRY_FUTURE_CLASS_NAME = "org.apache.http.pool.PoolEntryFuture";
    private static final String GET_CONNECTION_METHOD_NAME = "getConnection";
    /**
     * Name of the field an inner class uses to hold its enclosing instance; on a future created as
     * an inner class of the pool, it holds the pool.
     */
    private static final String OUTER_CLASS_REFERENCE = "this$0";

    /**
     * Each definition reads a value by calling a getter chain on the pool, e.g.
     * "getTotalStats().getLeased()" calls getTotalStats() and then getLeased() on its result. Pool
     * size and leased are averaged over time, while pending and available are reported as their
     * current observation. The last two definitions are shared with ResourcePoolSampler.
     */
    private static final AResourceSampler.MetricAggregatorDef[] METRIC_DEFS = new AResourceSampler.MetricAggregatorDef[]{
            // Maximum number of connections in the pool
            new AResourceSampler.MetricAggregatorDef(
                    SampledMetricType.POOL_SIZE,
                    AResourceSampler.AggregatorSourceType.FROM_GETTER_CHAIN,
                    "getTotalStats().getMax()",
                    MetricAggregatorType.AVERAGE,
                    MetricTimeRollupType.AVERAGE,
                    MetricClusterRollupType.COLLECTIVE,
                    MetricHoleHandlingType.REGULAR_COUNTER),
            new AResourceSampler.MetricAggregatorDef(
                    "Leased",
                    AResourceSampler.AggregatorSourceType.FROM_GETTER_CHAIN,
                    "getTotalStats().getLeased()",
                    MetricAggregatorType.AVERAGE,
                    MetricTimeRollupType.AVERAGE,
                    MetricClusterRollupType.COLLECTIVE,
                    MetricHoleHandlingType.REGULAR_COUNTER),
            new AResourceSampler.MetricAggregatorDef(
                    SampledMetricType.PENDING_REQUESTS,
                    AResourceSampler.AggregatorSourceType.FROM_GETTER_CHAIN,
                    "getTotalStats().getPending()",
                    MetricAggregatorType.OBSERVATION,
                    MetricTimeRollupType.CURRENT,
                    MetricClusterRollupType.COLLECTIVE,
                    MetricHoleHandlingType.REGULAR_COUNTER),
            new AResourceSampler.MetricAggregatorDef(
                    "Available",
                    AResourceSampler.AggregatorSourceType.FROM_GETTER_CHAIN,
                    "getTotalStats().getAvailable()",
                    MetricAggregatorType.OBSERVATION,
                    MetricTimeRollupType.CURRENT,
                    MetricClusterRollupType.COLLECTIVE,
                    MetricHoleHandlingType.REGULAR_COUNTER),
            ResourcePoolSampler.highWaterAggregatorDef,
            ResourcePoolSampler.utilizationAggregatorDef
    };

    /**
     * Handed to the base class through getResourcePoolNameConfig to control how pools are named.
     */
    private final ApacheResourcePoolNameConfig apacheResourcePoolNameConfig;

    @Inject
    public Apache42ConnectionPoolInterceptorHandler(ResourceMetricHome resourceMetricHome,
                                                    ThreadLocalManager threadLocalManager,
                                                    IMetricHandler metricHandler,
                                                    ResourcePoolNameDeterminer resourcePoolNameDeterminer,
                                                    ResourceMonitorHelper resourceMonitorHelper,
                                                    ApacheResourcePoolNameConfig apacheResourcePoolNameConfig) {
        // The base class keeps resourceMetricHome, which getRegisteredConnectionPool uses for its
        // lookups.
        super(resourceMetricHome, threadLocalManager, metricHandler, resourcePoolNameDeterminer, resourceMonitorHelper);
        this.apacheResourcePoolNameConfig = apacheResourcePoolNameConfig;
    }

    @Override
    public ObjectPoolResource registerObjectPool(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Registration is keyed only on the pool object; className, methodName and the parameters
        // are ignored, and a null target registers nothing.
        if (invokedObject != null) {
            return registerObjectPool(invokedObject);
        } else {
            return null;
        }
    }

    @Override
    public ObjectPoolResource getRegisteredObjectPoolResource(Object invokedObject, String className, String methodName, Object[] paramValues) {
        if (invokedObject == null) {
            return null;
        }

        // When invoked on a PoolEntryFuture, the connection pool has to be reached through it.
        if (ReflectionUtility.extendsFromClass(invokedObject.getClass(), POOL_ENTRY_FUTURE_CLASS_NAME)) {
            try {
                // Get the inner classes reference to the outer ConnectionPool class.
                Object pool = ReflectionUtility.getField(invokedObject, OUTER_CLASS_REFERENCE);
                return getRegisteredConnectionPool(pool);
            } catch (ReflectionException e) {
                // A missing or unreadable this$0 field is only logged, and null is returned as if
                // the pool were unregistered.
                logger.error("Failed to get the out class reference to object pool.", e);
            }
            return null;
        }
        // Lease and release calls run on the pool itself, so the invoked object is used as the key
        // directly.
        return getRegisteredConnectionPool(invokedObject);
    }

    @Override
    public Object getTokenForRequestResource(Object invokedObject, Object[] paramValues, Object returnValue) {
        // The lease call's return value is the token, so a null return gives a null token.
        if (returnValue != null) {
            return returnValue;
        }
        return null;
    }

    @Override
    public Object getTokenForRequestCompleted(Object invokedObject, Object[] paramValues, Object returnValue) {
        // The object that getPoolEntry runs on is the completion token; when that object is the
        // future returned by lease, the two tokens match.
        if (invokedObject != null) {
            return invokedObject;
        }
        return null;
    }

    @Override
    public Object getResourceOnRequestCompleted(Object invokedObject, Object[] paramValues, Object returnValue) {
        // returnValue here is the pool entry from the completion method, and the tracked resource
        // is the connection it holds. A reflection failure is logged and returns null rather than
        // throwing into the pool.
        if (returnValue != null) {
            Object poolEntry = returnValue;
            try {
                return ReflectionUtility.invokeSimpleGetter(poolEntry, GET_CONNECTION_METHOD_NAME);
            } catch (ReflectionException e) {
                logger.error("Failed to get connection from [" + poolEntry + "]");
            }
        }
        return null;
    }

    @Override
    public Object getReturnResourceOnRelease(Object invokedObject, Object[] paramValues, Object returnValue) {
        // release takes the entry as its first argument; with no arguments, nothing is returned.
        if (paramValues != null && paramValues.length >= 1) {
            Object poolEntry = paramValues[0];
            try {
                return ReflectionUtility.invokeSimpleGetter(poolEntry, GET_CONNECTION_METHOD_NAME);
            } catch (ReflectionException e) {
                logger.error("Failed to get connection from [" + poolEntry + "]");
            }
        }
        return null;
    }

    @Override
    protected boolean leaseOnMethodBegin() {
        return false;
    }

    @Override
    public List<AResourceSampler.MetricAggregatorDef> getMetricAggregatorDefs() {
        // Arrays.asList gives a fixed-size list backed by the shared static array, so callers
        // cannot add definitions to it.
        return Arrays.asList(METRIC_DEFS);
    }

    @Override
    protected ResourcePoolNameConfig getResourcePoolNameConfig() {
        return apacheResourcePoolNameConfig;
    }

    /**
     * The cast relies on ResourceMetricHome having stored the pool as an ObjectPoolResource.
     */
    private ObjectPoolResource getRegisteredConnectionPool(Object realConnectionPool) {
        return (ObjectPoolResource) resourceMetricHome.getRegisteredResource(realConnectionPool);
    }
}
