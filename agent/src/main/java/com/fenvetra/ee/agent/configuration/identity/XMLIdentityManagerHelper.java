package com.fenvetra.ee.agent.configuration.identity;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;

import java.io.File;

/**
 * Checks for XMLIdentityManager.
 */
final class XMLIdentityManagerHelper
{
    private XMLIdentityManagerHelper()
    {
    }

    /**
     * Whether the identity file can be read: it exists, or the agent runs for .NET, where the
     * configuration does not come from files on disk.
     */
    static boolean checkIfFileExistsOrDotNet(String path)
    {
        // The .NET check runs first, so the path is not looked at there, even when it is null.
        if (AgentProperties.getInstance() != null && AgentProperties.getInstance().isDotNet())
        {
            return true;
        }
        // A null path, a missing path and a directory all give false.
        return path != null && new File(path).isFile();
    }
}
