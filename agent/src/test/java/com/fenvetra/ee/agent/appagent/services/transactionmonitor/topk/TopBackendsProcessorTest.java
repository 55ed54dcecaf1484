/*
 * Checks that a TopBackendsProcessor ReporterTask reports the collected backend stats even when
 * the time skew handler had no snapshot at scheduling and still has none when the task runs. Every
 * collaborator comes from standIn, a dynamic proxy that answers with nested proxies or default
 * values. The test subclasses ReporterTask so that reportSummaryStats records the maps it
 * receives, then counts them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DevModeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures.SummaryStats;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TopBackendsProcessorTest {

    /** Answers every call with a stand-in of the returned interface, or null, false or 0. */
    @SuppressWarnings("unchecked")
    private static <T> T standIn(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Class<?> returned = method.getReturnType();
            // An interface return type gets another proxy of its own, so code that calls through a
            // returned interface does not meet null.
            if (returned.isInterface()) {
                return standIn(returned);
            }
            if (returned == boolean.class) {
                return false;
            }
            // Other primitives get 0; void and non-interface object types get null.
            return returned.isPrimitive() && returned != void.class ? 0 : null;
        });
    }

    @Test
    void theFiveMinuteStatsAreReportedWhenNoSkewWasKnownAtScheduling() {
        IConfigManager configManager = standIn(IConfigManager.class);
        IConfigurationChannel channel = standIn(IConfigurationChannel.class);
        TopBackendsProcessor processor = new TopBackendsProcessor(standIn(IAgentSchedulerManager.class), configManager, channel,
                new DevModeConfig(configManager), null, null);
        TopKAlgorithm algorithm = new TopKAlgorithm();
        // Records one call for backend 12 under the JDBC exit call type.
        algorithm.process("12", "JDBC", null, 1, 20, 20, 20, "SELECT 1");

        List<Map<String, SummaryStats>> reported = new ArrayList<>();
        // The skew handler knows no snapshot, neither at scheduling (null below) nor now.
        processor.new ReporterTask(channel, standIn(IControllerTimeSkewHandler.class), algorithm, null) {
            @Override
            public void reportSummaryStats(Map<String, SummaryStats> summaryStats, long startTime) {
                reported.add(summaryStats);
            }
        }.run();

        // A single run must call reportSummaryStats exactly once.
        assertEquals(1, reported.size());
        // The map holds one entry, for the JDBC exit call type recorded above.
        assertEquals(1, reported.get(0).size());
    }
}
