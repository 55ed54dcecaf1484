/*
 * A thread-pool resource whose monitored object must be a ThreadPoolExecutor; it adds no behaviour
 * and passes the executor, its name and the agent services unchanged to AThreadPoolResource.
 */
package com.fenvetra.ee.agent.appagent.services.resources.java;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.resources.AThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Resource that monitors usage of thread pools.
 *
 */
public class JavaThreadPoolResource extends AThreadPoolResource
{

    public JavaThreadPoolResource(ThreadPoolExecutor realResource,
                                  String name,
                                  ThreadLocalManager threadLocalManager,
                                  IMetricHandler metricHandler,
                                  ResourceMetricHome resourceMetricHome)
    {
        // Arguments are forwarded in the same order they are received.
        super(realResource, name, threadLocalManager, metricHandler, resourceMetricHome);
    }
}
