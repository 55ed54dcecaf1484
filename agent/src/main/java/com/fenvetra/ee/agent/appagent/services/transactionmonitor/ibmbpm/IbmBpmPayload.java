package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm;

/**
 * States the methods that an IBM payload object should have in order to be able to extract pertinent
 * data from it and be fed to the agent.
 *
 */
public interface IbmBpmPayload {
    /**
     * Values are typed Object so callers need no compile-time link to the platform classes behind
     * the payload.
     */
    public Object getTask();

    public Object getTaskId();

    public Object getBpdInstanceId();

    public Object getExecContextOfTask();

    public Object getVersioningContext();

    public String getTaskName();

    public String getBpdName();

    public String getProjectName();

    public String getProcessName();
}
