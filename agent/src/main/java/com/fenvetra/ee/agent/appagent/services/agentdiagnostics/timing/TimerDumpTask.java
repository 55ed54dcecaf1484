/*
 * Logs a timer report on each run. When InterceptorTimer is enabled, it builds the report through
 * its TimerDumpLogger and writes it to this class's logger at error level; otherwise it only
 * resets that logger's buffer.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.timing;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.InterceptorTimer;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.IDiagnosticLogger;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

public class TimerDumpTask implements IAgentRunnable {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.TimerDumpTask");

	private IDiagnosticLogger diagnosticLogger;
	private TimerDumpLogger timerDumpLogger;
	
	public TimerDumpTask(IDiagnosticLogger diagnosticLogger) {
		this.diagnosticLogger = diagnosticLogger;
		// One TimerDumpLogger per task, reused across runs.
		timerDumpLogger = new TimerDumpLogger();
	}

	public void run() {
        logger.error("In the run() method");
		if (InterceptorTimer.ENABLED) {
			String threadDump = timerDumpLogger.dumpTimerValues();
			logger.error(threadDump);
		} else {
			timerDumpLogger.reset();
		}
	}
}
