package com.fenvetra.ee.agent.crashdetect;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * What was found about a JVM that ended without the agent shutting down: the crash logs to upload
 * and the details for the crash event.
 */
public class JvmCrashData
{
    private final long nodeId;
    private final String machineId;
    private final Map<String, String> eventDetailsMap;
    /**
     * May be null when no crash log was found.
     */
    private final ICrashAnalyzer crashAnalyzer;
    private final List<File> filesToUpload;

    /**
     * Stores the map and list as given, without copying, so later changes by the caller show here.
     */
    public JvmCrashData(long nodeId, String machineId, Map<String, String> eventDetailsMap, ICrashAnalyzer crashAnalyzer,
                        List<File> filesToUpload)
    {
        this.nodeId = nodeId;
        this.machineId = machineId;
        this.eventDetailsMap = eventDetailsMap;
        this.crashAnalyzer = crashAnalyzer;
        this.filesToUpload = filesToUpload;
    }

    public long getNodeId()
    {
        return nodeId;
    }

    public String getMachineId()
    {
        return machineId;
    }

    public Map<String, String> getEventDetailsMap()
    {
        return eventDetailsMap;
    }

    public ICrashAnalyzer getCrashAnalyzer()
    {
        return crashAnalyzer;
    }

    public List<File> getFilesToUpload()
    {
        return filesToUpload;
    }
}
