/*
 * Holds activity-trace limits as static defaults, plus atomic holders created from some of them
 * when the class initializes. The getters read only the holders.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activitytracing;

import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

public class ActivityTraceSettings
{
	public static final String NEW_LINE = "\n";
	public static final String SINGULARITY_PKG = "singularity";
    public static final String APPDYNAMICS_PKG = "appdynamics";
	/**
	 * Volatile, so a value written by one thread is seen by others.
	 */
	public static volatile int MAX_STACK_DEPTH = 10;
	public static final int MAX_CODE_PATHS_PROCESS = 15;
	public static final int MAX_CODE_PATHS_SEND = 10;
	public static final int MAX_CONCURRENT_TRACE_SESSIONS = 5;
	public static final int MAX_STACK_DUMPS_PER_MINUTE = 50;
	public static volatile boolean useAccessMethodsForActivityTrace = false;
	public static volatile int MAX_PERIOD_TO_TRACE_IN_MINS = 10;

	/**
	 * Copies MAX_STACK_DEPTH once, at class initialization. A later assignment to that field is
	 * therefore not seen by getMaxStackDepth.
	 */
	private static IAgentAtomicInteger maxStackDepth = new AgentAtomicIntegerImpl(MAX_STACK_DEPTH);
	private static IAgentAtomicInteger maxCodePathsProcess = new AgentAtomicIntegerImpl(MAX_CODE_PATHS_PROCESS);
	private static IAgentAtomicInteger maxCodePathsSend = new AgentAtomicIntegerImpl(MAX_CODE_PATHS_SEND);
	private static IAgentAtomicInteger maxConcurrentSessions = new AgentAtomicIntegerImpl(MAX_CONCURRENT_TRACE_SESSIONS);

	public static int getMaxStackDepth()
	{
		return maxStackDepth.get();
	}

	public static int getMaxCodePathsToProcess()
	{
		return maxCodePathsProcess.get();
	}

	public static int getMaxCodePathsToSend()
	{
		return maxCodePathsSend.get();
	}

	public static int getMaxConcurrentSessions()
	{
		return maxConcurrentSessions.get();
	}
}
