package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * This class implements the Object NULL pattern to make the logic of the caller classes sane without requiring the caller
 * to check for a NULL value.
 */
public class NoOpCPUProcessUsagePercentHandler implements ICPUProcessUsagePercentHandler {

	/**
	 * Ignores every sample on purpose, so callers can hold this instead of null and call it
	 * unconditionally.
	 */
	@Override
	public void updateCPUUsage(long currentTimeStampMs, long currentProcessCpuTimeNs) {

		// This implements the Java NULL object pattern
	}

}
