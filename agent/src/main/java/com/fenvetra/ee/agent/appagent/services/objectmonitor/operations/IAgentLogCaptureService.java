/*
 * Operation service with an extra entry for capturing agent logs from a file path.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

public interface IAgentLogCaptureService extends IAgentOperationService {

	public abstract void handleCaptureAgentLogs(String accessKey, String pathToLogFile, int taskExecutionId);

}
