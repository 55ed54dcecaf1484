/*
 * Checks that ending a metric stream session cancels the tasks the stream scheduled. The scheduler
 * is a proxy that forwards each call to a real one-thread pool and records every
 * IAgentScheduledFuture that comes back. The test creates a SUM aggregator for Agent|Calls and
 * starts session s1, then runs a METRIC_STREAM request for that path. It expects exactly one
 * scheduled task, ends the session and asserts that each recorded task is cancelled.
 */
package com.fenvetra.ee.agent.appagent.services.transientchannel.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AppMetricAggregatorFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.MetricStreamRequest;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.javaspecific.scheduler.AgentExecutorFactory;
import com.fenvetra.ee.util.logging.SysOutLogger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

class MetricStreamOperationsHandlerTest
{
    @Test
    void endingTheSessionStopsTheStream() throws Exception
    {
        IAgentScheduledThreadPoolExecutor pool = new AgentExecutorFactory().newNonPausedScheduledThreadPool(1, Executors.defaultThreadFactory(), null);
        List<IAgentScheduledFuture> tasks = new ArrayList<IAgentScheduledFuture>();
        IAgentScheduledExecutorService scheduler = (IAgentScheduledExecutorService) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { IAgentScheduledExecutorService.class }, (proxy, method, args) -> {
                // Forwarding keeps the scheduling real; the proxy only captures the futures that
                // come back.
                Object result = method.invoke(pool, args);
                if (result instanceof IAgentScheduledFuture) {
                    tasks.add((IAgentScheduledFuture) result);
                }
                return result;
            });
        try {
            AppMetricAggregatorFactory factory = new AppMetricAggregatorFactory(new SysOutLogger("t"), null, 10);
            // Creates the aggregator for Agent|Calls up front, since that is the path the request
            // below streams.
            factory.safeGetAggregator(new AgentRawMetricIdentifier("Agent|Calls", MetricAggregatorType.SUM, null, null, null));
            MetricStreamOperationsHandler handler = new MetricStreamOperationsHandler(null, scheduler, factory);
            MetricStreamRequest request = new MetricStreamRequest();
            request.setMetricPath("Agent|Calls");
            TransientEventData operation = new TransientEventData();
            operation.setOperation(TransientOperationConstants.OPERATIONS.METRIC_STREAM.name());
            operation.setSessionId("s1");
            operation.setNvpList(new ITransientOperationParameters[] { request });

            handler.startSession("s1");
            handler.executeOperationSynchronously(operation);
            // Exactly one future must have been scheduled by the operation; any extra future would
            // also have to pass the cancellation loop below.
            assertEquals(1, tasks.size()); // the collector
            handler.endSession("s1");

            for (IAgentScheduledFuture task : tasks) {
                // Every captured future must report cancelled once endSession has returned.
                assertTrue(task.isCancelled());
            }
        } finally {
            // shutdownNow ends the pool's thread even when an assertion fails, so the thread does
            // not outlive the test.
            pool.shutdownNow();
        }
    }
}
