/*
 * Checks the order and content of the top backend items that TopKAlgorithm gives for one exit call
 * type. By reflection, the test first replaces configManager in the monitor held by
 * TransactionMonitoringService's static transactionMonitor field. The replacement is a proxy whose
 * channel reports component id 7. The test then records two JDBC backends and reads them back
 * slowest first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TopSummaryStatsItem;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The five minute report of the top backends: what the reporter reads from the algorithm's stats.
 */
class TopKAlgorithmReportTest {

    @Test
    void theReportListsEachBackendOfAnExitCallTypeSlowestFirst() throws Exception {
        // The items name this node's component, which the transaction monitor reads from its channel.
        Object channel = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IConfigurationChannel.class},
                (proxy, method, args) -> method.getName().equals("getComponentID") ? 7L : null);
        // Every method of this config manager returns the channel proxy, whatever it is asked for.
        Object configManager = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IConfigManager.class},
                (proxy, method, args) -> channel);
        Field field = TransactionMonitor.class.getDeclaredField("configManager");
        field.setAccessible(true);
        Field monitor = TransactionMonitoringService.class.getDeclaredField("transactionMonitor");
        monitor.setAccessible(true);
        // The monitor sits in a static field, so this replacement stays in place for later tests
        // in the same JVM.
        field.set(monitor.get(null), configManager);

        TopKAlgorithm algorithm = new TopKAlgorithm();
        algorithm.process("12", "JDBC", "snapshot-1", 1, 20, 20, 20, "SELECT 1");
        // Backend 13 has the larger time figures, 200, 150 and 50 against 20, 20 and 20, so it
        // should rank first.
        algorithm.process("13", "JDBC", null, 2, 200, 150, 50, "SELECT 2");

        // getAndReset returns the stats keyed by exit call type; 300000 ms is the five minute
        // window passed to getTopKByTime.
        List<TopSummaryStatsItem> items = new ArrayList<>(algorithm.getAndReset().get("JDBC").getTopKByTime(300000L));

        assertEquals(2, items.size());
        assertEquals("SELECT 2", items.get(0).getDetailString());
        assertEquals("SELECT 1", items.get(1).getDetailString());
        // Only backend 12 was recorded with a snapshot id, so it carries exactly one.
        assertEquals(1, items.get(1).getSnapshotIds().length);
    }
}
