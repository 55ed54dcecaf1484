/*
 * Checks how the disable-exit-call-metrics property value turns exit call monitoring off, by type
 * and by custom name. It also checks that a property change replaces the earlier custom names.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The node property disable-exit-call-metrics-for turns exit call metrics off per type.
 */
class ExitCallMonitoringConfigurationTest {

    /**
     * Builds a configuration from a single property entry, an empty delegate array sized to the
     * exit point types, and an empty delegate map.
     */
    private static ExitCallMonitoringConfiguration configuration(String disabledMetrics) {
        return new ExitCallMonitoringConfiguration(
                Map.of(ExitCallMonitoringConfiguration.DISABLE_EXIT_CALL_MONITORING, disabledMetrics),
                new IExitPointDelegate[TransactionExitPointType.values().length],
                new ADConcurrentHashMap<String, IExitPointDelegate>());
    }

    @Test
    void customListedAsATypeDisablesCustomExitCallMetrics() {
        ExitCallMonitoringConfiguration configuration = configuration("CUSTOM");

        // Plain CUSTOM disables the custom call named Cache, while HTTP stays enabled.
        assertTrue(configuration.disableMonitoring(TransactionExitPointType.CUSTOM, "Cache"));
        assertFalse(configuration.disableMonitoring(TransactionExitPointType.HTTP, null));
    }

    @Test
    void anUpdateWithoutCustomNamesEnablesThemAgain() {
        // CUSTOM:Cache|Queue names custom calls separated by a bar.
        ExitCallMonitoringConfiguration configuration = configuration("CUSTOM:Cache|Queue");
        assertTrue(configuration.disableCustomMonitoring("Cache"));

        // The new value lists only JDBC, so the earlier custom names are expected to be dropped.
        configuration.servicePropertyChanged("TransactionMonitoringService",
                ExitCallMonitoringConfiguration.DISABLE_EXIT_CALL_MONITORING, "JDBC");

        assertFalse(configuration.disableCustomMonitoring("Cache"));
    }
}
