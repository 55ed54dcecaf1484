/*
 * Operation service with an extra entry for capturing thread dumps.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

public interface IAgentThreadDumpService extends IAgentOperationService {
	void handleCaptureThreadDumps(String accessKey, String threadMatch);
}
