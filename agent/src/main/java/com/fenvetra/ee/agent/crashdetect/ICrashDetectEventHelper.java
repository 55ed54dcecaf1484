package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.Map;

/**
 * What crash detection needs from the running agent: the controller to upload crash logs to and
 * a way to report the crash event.
 */
public interface ICrashDetectEventHelper
{
    /**
     * @param uploadedFileMap uploaded file names to the URLs they can be downloaded from
     */
    void sendError(DetectedJVM detectedAppAgent, Map<String, String> eventDetails, Map<String, String> uploadedFileMap,
                   String machineId, long nodeID);

    /**
     * Host and port of the controller that crash logs are uploaded to.
     */
    String getControllerHost();

    int getControllerPort();

    String getMachineId();

    /**
     * Used together with the controller address for the upload.
     */
    String getAccountKey();

    String getAgentInstallDirectory();

    IAgentScheduledExecutorService getScheduler();

    String getUniqueHostID();
}
