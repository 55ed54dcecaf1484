/*
 * Periodic job that the diagnostics service schedules at a fixed delay. It keeps the collection
 * tracker and diagnostic logger given to it, and on each run it either writes a thread dump or
 * resets the dump state.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.collections.OldCollectionTracker;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi.AgentDiagnosticConfig;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.threads.ThreadDumpLogger;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

public class DiagnosticsTask implements IAgentRunnable {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.DiagnosticsTask");//NO I18N
    private OldCollectionTracker collectionTracker;
    private IDiagnosticLogger diagnosticLogger;
    private ThreadDumpLogger threadDumpLogger;




    public DiagnosticsTask(OldCollectionTracker collectionTracker, IDiagnosticLogger diagnosticLogger) {
        this.collectionTracker = collectionTracker;
        this.diagnosticLogger = diagnosticLogger;
        // Each task owns its own ThreadDumpLogger, so replacing the task on an interval change
        // also starts with fresh dump state.
        this.threadDumpLogger = new ThreadDumpLogger();

    }


    @Override
    public void run() {
        // The flag is read on every run, so toggling enable-thread-dump takes effect on the next
        // run without rescheduling.
        if (AgentDiagnosticConfig.isThreadDumpEnabled()) {
            String threadDump = threadDumpLogger.dumpThreadStatus();
            diagnosticLogger.print(threadDump);
        } else {
            threadDumpLogger.reset();
        }
    }
    

}
