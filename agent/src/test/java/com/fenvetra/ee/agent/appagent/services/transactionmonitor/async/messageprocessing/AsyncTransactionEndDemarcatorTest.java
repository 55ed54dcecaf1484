/*
 * Drives the end hook of the async demarcator against a transaction monitor built entirely from
 * dynamic proxies. It checks that a message counted as slow raises no event once latency
 * monitoring is switched off. Each proxy handler answers by method name, and the monitor hands out
 * the latency monitor, the current transaction, the configuration channel and the event service.
 * The demarcator's private txMonitor field is set by reflection before the hook runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.messageprocessing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * End of an async message's processing: latency events and metrics follow enable-latency-monitoring.
 */
class AsyncTransactionEndDemarcatorTest {

    @Test
    void aSlowMessageRaisesNoEventWhileLatencyMonitoringIsOff() throws Exception {
        // Both collaborator proxies return null for every call, so the latency monitor's setting
        // here comes only from the property change below.
        LatencyMonitor latencyMonitor = new LatencyMonitor(proxy(IConfigManager.class, (p, m, a) -> null),
                proxy(IBCIEngineService.class, (p, m, a) -> null));
        latencyMonitor.servicePropertyChanged("TransactionMonitoringService", "enable-latency-monitoring", "false");

        // The message began at time 1, so with the default threshold of 0 it counts as slow.
        ICurrentTransactionContext context = proxy(ICurrentTransactionContext.class, (p, m, a) ->
                m.getName().equals("getSkewAdjustedBeginTimestamp") ? "1"
                        : m.getName().equals("getUserData") ? Collections.emptyMap() : null);
        // The skew handler returns its first argument unchanged, so timestamps pass through with
        // no skew adjustment.
        IControllerTimeSkewHandler skewHandler = proxy(IControllerTimeSkewHandler.class, (p, m, a) -> a[0]);
        IConfigurationChannel channel = proxy(IConfigurationChannel.class, (p, m, a) -> skewHandler);
        List<Object> events = new ArrayList<>();
        // Every event passed to the event service is appended to events, so the final size counts
        // the events raised.
        IEventGenerationService eventService = proxy(IEventGenerationService.class, (p, m, a) -> events.add(a[0]));
        ITransactionMonitor monitor = proxy(ITransactionMonitor.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getEndToEndLatencyMonitor": return latencyMonitor;
                case "getCurrentTransaction": return context;
                case "getConfigChannel": return channel;
                case "getEventService": return eventService;
                default: return null;
            }
        });
        AsyncTransactionEndDemarcator demarcator = new AsyncTransactionEndDemarcator();
        // Reflection sets the private field so that the hook works against the proxied monitor.
        Field txMonitor = AsyncTransactionEndDemarcator.class.getDeclaredField("txMonitor");
        txMonitor.setAccessible(true);
        txMonitor.set(demarcator, monitor);

        demarcator.onMethodEndTracked(null, new Object(), "Handler", "onMessage", new Object[0], null, null, 0);

        assertEquals(0, events.size());
    }

    /**
     * Wraps a handler as an instance of a single interface, loaded by that interface's class
     * loader, and type.cast checks the result.
     */
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
