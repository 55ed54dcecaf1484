/*
 * Adapts intercepted thread-pool calls to the inherited thread-pool handler logic. Registration
 * and lookup are handed to inherited methods. Three accessors pull the requesting, dispatched or
 * returned object out of the intercepted call's argument array by position, so each depends on the
 * argument layout of the intercepted method. The constructor only forwards its injected services,
 * together with the pool name config, to the superclass.
 */
package com.fenvetra.ee.agent.appagent.services.resources.java;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.resources.AThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;
import com.fenvetra.ee.agent.appagent.services.resources.common.ResourceMonitorHelper;
import com.fenvetra.ee.agent.appagent.services.resources.common.ResourcePoolNameDeterminer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Interceptor handler that monitors usage of Java thread pools.
 *
 */
@Singleton
public class JavaThreadPoolInterceptorHandler extends AJavaThreadPoolInterceptorHandler
{

    @Inject
    public JavaThreadPoolInterceptorHandler(ResourcePoolNameDeterminer resourcePoolNameDeterminer,
                                            ThreadLocalManager threadLocalManager,
                                            IMetricHandler metricHandler,
                                            ResourceMetricHome resourceMetricHome,
                                            ResourceMonitorHelper resourceMonitorHelper,
                                            JavaThreadPoolNameConfig javaThreadPoolNameConfig)
    {
        // The superclass takes the same six services in a different order, starting with the
        // metric home, so any reordering here must follow the superclass signature and not this
        // constructor's parameter list.
        super(resourceMetricHome, threadLocalManager, metricHandler, resourcePoolNameDeterminer, resourceMonitorHelper,
              javaThreadPoolNameConfig);
    }

    @Override
    public AThreadPoolResource registerThreadPool(Object invokedObject, String invokedClassName, String methodName,
                                                  Object[] parameterValues, ResourceMetricHome resourceMetricHome)
    {
        // A null target yields null and nothing is registered; the class name, method name,
        // arguments and passed metric home are not used.
        if (invokedObject != null)
        {
            return registerThreadPool(invokedObject);
        }
        return null;
    }

    @Override
    public AThreadPoolResource getRegisteredThreadPoolResource(Object invokedObject, String invokedClassName,
                                                               String methodName, Object[] parameterValues,
                                                               ResourceMetricHome resourceMetricHome)
    {
        // There is no null check here, so a null target goes straight to the inherited lookup
        // along with the caller's metric home.
        return this.getRegisteredThreadPool(resourceMetricHome, invokedObject);
    }

    @Override
    public Object getRequestorForExecute(Object invokedObject, Object[] parameterValues)
    {
        // The length check turns a null or empty argument array into a null result instead of an
        // index exception.
        if ((parameterValues != null) && (parameterValues.length >= 1))
        {
            return parameterValues[0];
        }
        return null;
    }

    @Override
    public Object getDispatchedRequestorForBeforeExecute(Object invokedObject, Object[] parameterValues)
    {
        // This needs at least two arguments and returns the second, so for arguments {a, b} it
        // gives b, and for {a} it gives null.
        if ((parameterValues != null) && (parameterValues.length >= 2))
        {
            return parameterValues[1];
        }
        return null;
    }

    @Override
    public Object getReturnResourceForAfterExecute(Object invokedObject, Object[] parameterValues)
    {
        // Same rule as the requestor accessor: the first argument, or null when there are no
        // arguments.
        if ((parameterValues != null) && (parameterValues.length >= 1))
        {
            return parameterValues[0];
        }
        return null;
    }
}
