/*
 * Checks that DiagnosticsTask prints a thread dump on each run while dumps are enabled, and from
 * the second run on adds the time since the previous dump. A run with dumps disabled prints
 * nothing, and the next dump starts over.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi.AgentDiagnosticConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DiagnosticsTaskTest
{
    private final List<String> printed = new ArrayList<String>();

    /**
     * Collects each printed dump so the test can inspect its text.
     */
    private final IDiagnosticLogger logger = new IDiagnosticLogger()
    {
        public void print(String content)
        {
            printed.add(content);
        }

        public void close()
        {
        }
    };

    /**
     * The enable flag is static, so it is switched off after each test.
     */
    @AfterEach
    void restore()
    {
        AgentDiagnosticConfig.setThreadDumpEnabled(false);
    }

    @Test
    void dumpsAllThreadsWhileEnabledAndStartsOverAfterDisable()
    {
        DiagnosticsTask task = new DiagnosticsTask(null, logger);
        AgentDiagnosticConfig.setThreadDumpEnabled(true);
        task.run();
        task.run();
        assertEquals(2, printed.size());
        // The dump includes the current thread's name in quotes.
        assertTrue(printed.get(0).contains("\"" + Thread.currentThread().getName() + "\""));
        assertFalse(printed.get(0).contains("since last dump]"));
        assertTrue(printed.get(1).contains("ms since last dump]"));

        // a disabled run prints nothing and forgets the previous dump
        AgentDiagnosticConfig.setThreadDumpEnabled(false);
        task.run();
        AgentDiagnosticConfig.setThreadDumpEnabled(true);
        task.run();
        // Trace: two dumps, none for the disabled run and one more after re-enabling, so three.
        assertEquals(3, printed.size());
        assertFalse(printed.get(2).contains("since last dump]"));
    }
}
