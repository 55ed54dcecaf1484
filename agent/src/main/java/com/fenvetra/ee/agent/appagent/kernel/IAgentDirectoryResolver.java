package com.fenvetra.ee.agent.appagent.kernel;

/**
 * Resolves the agent's conf and log directories, which system properties may move from their
 * defaults under the install directory.
 */
public interface IAgentDirectoryResolver
{
    /**
     * defaultConfDir is used when no system property moves the directory.
     */
    String getConfDir(String defaultConfDir);

    String getLogDir(String defaultLogsDir);
}
