/*
 * Checks that queueing a method for retransformation sends an error event the first time a
 * transformation id is seen, and not again for a repeat.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BatchReTransformerTest
{
    @Test
    void errorEventIsSentOnceForEachNewTransformationId() throws Exception
    {
        BatchReTransformer transformer = new BatchReTransformer()
        {
            @Override
            protected IAgentScheduledExecutorService getScheduler()
            {
                // The proxy answers every scheduler call with null, so no scheduler runs anything
                // queued during the test.
                return (IAgentScheduledExecutorService) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { IAgentScheduledExecutorService.class }, (proxy, method, args) -> null);
            }
        };
        final List<String> sent = new ArrayList<String>();
        // The event sender is a private field, so it is swapped for a recorder by reflection.
        Field eventSender = BatchReTransformer.class.getDeclaredField("eventSender");
        eventSender.setAccessible(true);
        eventSender.set(transformer, new ErrorEventSender()
        {
            @Override
            void sendErrorEvent(String className, String methodName, String methodDescriptor)
            {
                sent.add(className + "." + methodName);
            }
        });

        transformer.queueForReTransform("a.B", "m", "()V", 7);
        // The event is sent within the queue call, before it returns.
        assertEquals(List.of("a.B.m"), sent);
        transformer.queueForReTransform("a.B", "m", "()V", 7);
        assertEquals(List.of("a.B.m"), sent, "a repeated request sends no second event");
    }
}
