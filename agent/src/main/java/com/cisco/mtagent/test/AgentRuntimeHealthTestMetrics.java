/*
 * Fills a snapshot of agent health from the controller, the instrumentation bootstrap and the
 * logger. updateResults must be called before the fields are read, and each call overwrites them.
 * The healthy flag is derived from the other values.
 */
package com.cisco.mtagent.test;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.instrumentation.InstrumentationBootstrap;
import com.cisco.mtagent.utils.DiagnosticUtils;

/**
 * A snapshot of the agent's runtime health, served as JSON by the diagnostics server: whether the
 * agent is up, how much was instrumented and called, and how logging went. The public fields are
 * what the JSON shows.
 */
public class AgentRuntimeHealthTestMetrics {

	/**
	 * The wall-clock milliseconds of the last updateResults call.
	 */
	public long timestamp;
	public boolean agentInitted;
	public boolean agentStarted;
	public boolean agentShutdown;
	public boolean productionMode;
	public long premainLatencyMs;
	public long upTimeMs;
	public int rules;
	public int instrumentedClasses;
	public int instrumentedMethods;
	public long entryCalls;
	public long exitCalls;
	public long handlerEntryCalls;
	public long handlerExitCalls;
	public long cannotCompileClasses;
	public long logMessages;
	public long logErrors;
	public long logWarnings;
	public long logMessagesDiscarded;
	public long msgsMasked;
	public boolean healthy;

	public void updateResults(InstrumentationBootstrap instrumentationBootstrap, Logger logger, Controller controller, DiagnosticUtils diagnosticUtils) {
		// The controller values are always read. The instrumentation values are read only when
		// their sources exist.
		timestamp = System.currentTimeMillis();
		agentInitted = controller.isAgentInitted();
		agentStarted = controller.isAgentStarted();
		agentShutdown = controller.isShutdown();
		productionMode = controller.isProductionMode();
		premainLatencyMs = controller.getPremainLatency();
		upTimeMs = controller.getTimeSinceStartup();

		// With no configuration or no rule list, rules keeps its earlier value, which is 0 on a
		// new instance.
		if (instrumentationBootstrap.getAgentConfiguration() != null && instrumentationBootstrap.getAgentConfiguration().getInstrumentationRuleList() != null) {
			rules = instrumentationBootstrap.getAgentConfiguration().getInstrumentationRuleList().size();
		}
		// With no MethodEntryAndExit the counts are left as they were.
		if (instrumentationBootstrap.getMethodEntryAndExit() != null) {
			instrumentedClasses = instrumentationBootstrap.getMethodEntryAndExit().getInstrumentedClassHash().size();
			instrumentedMethods = instrumentationBootstrap.getMethodEntryAndExit().getInstrumentedMethodHash().size();
			entryCalls = instrumentationBootstrap.getMethodEntryAndExit().getEntryCalls();
			exitCalls = instrumentationBootstrap.getMethodEntryAndExit().getExitCalls();
			handlerEntryCalls = instrumentationBootstrap.getMethodEntryAndExit().getHandlerEntryCalls();
			handlerExitCalls = instrumentationBootstrap.getMethodEntryAndExit().getHandlerExitCalls();
		}
		// Classes that could not be compiled count against health below.
		if (instrumentationBootstrap.getInstrumentMethod() != null) {
			cannotCompileClasses = instrumentationBootstrap.getInstrumentMethod().getCannotCompileClass();
		}
		logMessages = logger.getLogMessages();
		logErrors = logger.getLogErrors();
		logWarnings = logger.getLogWarnings();
		logMessagesDiscarded = logger.getLogMessagesDiscarded();
		msgsMasked = logger.getMsgsMasked();

		// Example: an initted agent that is not shut down, with 0 compile failures and 0 log
		// errors, is healthy. One logged error or one class that cannot compile makes it
		// unhealthy. Warnings never affect the result.
		healthy = agentInitted && !agentShutdown && cannotCompileClasses == 0 && logErrors == 0;
	}
}
